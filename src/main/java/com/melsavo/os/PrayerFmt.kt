/*
 * Formats a millisecond span as zero-padded hours, minutes and seconds, with negative spans shown
 * as zero.
 */
package com.melsavo.os

import java.util.Locale

object PrayerFmt {
    fun remaining(ms: Long): String {
        val total = Math.max(ms, 0) / 1000; val h = total / 3600; val mi = (total % 3600) / 60; val s = total % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, mi, s)
    }
}
