/*
 * Formats a millisecond timestamp with the given pattern, in Arabic or English, in a chosen time
 * zone or the device default.
 */
package com.melsavo.os

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Pure formatting for the wall-clock readout. */
object ClockFmt {
    fun locale(ar: Boolean): Locale = if (ar) Locale.forLanguageTag("ar") else Locale.ENGLISH

    fun format(pattern: String, ar: Boolean, millis: Long, tz: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat(pattern, locale(ar)).apply { timeZone = tz }.format(Date(millis))
}
