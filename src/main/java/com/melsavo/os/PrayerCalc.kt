/*
 * Computes daily prayer times offline from a date, coordinates and time zone using an approximate
 * solar position. times derives the sun's declination and local solar noon, turns each prayer's
 * sun angle into an hour offset from noon, and converts the decimal hours to epoch millis after
 * local midnight. next calls times for today, then tomorrow, and returns the first upcoming
 * prayer.
 */
package com.melsavo.os

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Offline prayer-time engine. All times are computed for the calendar day
 * in the given time zone and returned as epoch milliseconds.
 */
object PrayerCalc {
    val NAMES = listOf("Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha")

    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    /**
     * Floored modulo that keeps the result in [0, b): fix(-30.0, 360.0) gives 330.0.
     */
    private fun fix(a: Double, b: Double) = a - b * floor(a / b)

    /** Epoch millis for each of [NAMES] on the given date, or -1 where the sun never reaches the required angle. */
    fun times(year: Int, month: Int, day: Int, lat: Double, lon: Double, tz: TimeZone, m: Method = Method.MWL, delayMin: Int = 0): LongArray {
        val cal = Calendar.getInstance(tz).apply { clear(); set(year, month - 1, day, 0, 0, 0) }
        val midnight = cal.timeInMillis
        // The offset is read twelve hours after midnight, so a DST switch in the early morning
        // still counts; for example, a +3 h zone gives 3.0.
        val tzHours = tz.getOffset(midnight + 12 * 3_600_000L) / 3_600_000.0
        val a = floor((14 - month) / 12.0).toInt(); val yy = year + 4800 - a; val mm = month + 12 * a - 3
        // Julian Day Number by integer arithmetic; a is 1 only for January and February, which
        // moves them to the end of the previous year.
        val jdn = day + (153 * mm + 2) / 5 + 365 * yy + yy / 4 - yy / 100 + yy / 400 - 32045
        val jd = jdn - 0.5 + 0.5 - lon / 360.0 - 2451545.0 + 0.0
        val g = rad(fix(357.529 + 0.98560028 * jd, 360.0))
        val q = fix(280.459 + 0.98564736 * jd, 360.0)
        val L = rad(fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360.0))
        val e = rad(23.439 - 0.00000036 * jd)
        val ra = fix(deg(atan2(cos(e) * sin(L), cos(L))) / 15.0, 24.0)
        val decl = deg(asin(sin(e) * sin(L)))
        // Solar noon in local decimal hours: the zone offset, minus the longitude correction,
        // minus the equation of time (q/15 - ra).
        val noon = 12 + tzHours - lon / 15.0 - (q / 15.0 - ra)
        fun mid(angle: Double, before: Boolean): Double {
            val cosH = (-sin(rad(angle)) - sin(rad(decl)) * sin(rad(lat))) / (cos(rad(decl)) * cos(rad(lat)))
            // Returns NaN when the sun never reaches this angle, as at high latitudes in summer.
            if (cosH.isNaN() || cosH < -1 || cosH > 1) return Double.NaN
            val h = deg(acos(cosH)) / 15.0
            return noon + if (before) -h else h
        }
        val fajr = mid(m.fajr, true); val sunrise = mid(0.833, true)
        // Asr shadow factor is the object's length plus its noon shadow; the altitude is negated
        // because mid takes depression angles.
        val asrShadow = 1 + tan(rad(kotlin.math.abs(lat - decl)))
        val asr = mid(-deg(atan(1.0 / asrShadow)), false)
        val maghrib = mid(0.833, false)
        // A positive delay such as 90 gives Maghrib + 1.5 h, and the result stays NaN if Maghrib
        // is NaN.
        val isha = if (m.ishaAfterMaghribMin > 0) maghrib + m.ishaAfterMaghribMin / 60.0 else mid(m.isha, false)
        val decimal = doubleArrayOf(fajr, sunrise, noon, asr, maghrib, isha)
        // The delay never applies to sunrise (index 1) or to missing times.
        return decimal.map { hr -> if (hr.isNaN()) -1L else midnight + (hr * 3_600_000).toLong() }
            .toLongArray().let { arr -> if (delayMin != 0) arr.mapIndexed { i, t -> if (t < 0 || i == 1) t else t + delayMin * 60_000L }.toLongArray() else arr }
    }

    /** Next pending prayer (NOT sunrise) across today+tomorrow, or null. */
    fun next(now: Long, lat: Double, lon: Double, tz: TimeZone, m: Method = Method.MWL, delayMin: Int = 0): Pair<String, Long>? {
        val ref = Calendar.getInstance(tz).also { it.timeInMillis = now }
        for (day in 0..1) {
            val d = (ref.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, day) }
            val t = times(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH), lat, lon, tz, m, delayMin)
            // Index 1 is sunrise; missing times are -1, so they never exceed now.
            for (i in t.indices) if (i != 1 && t[i] > now) return NAMES[i] to t[i]
        }
        return null
    }
}
