package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object PlaceZone {

    fun candidates(cc: String?): List<String> {
        if (cc == null || cc.length != 2) return emptyList()
        return try {
            // Sorted, so the cycling order in nextPick is stable.
            android.icu.util.TimeZone.getAvailableIDs(
                android.icu.util.TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, cc.uppercase(Locale.ROOT), null
            ).sorted()
        } catch (e: Throwable) { emptyList() }
    }

    fun choose(ids: List<String>, device: java.util.TimeZone, picked: String? = null): ZoneChoice {
        if (ids.size == 1) return ZoneChoice(java.util.TimeZone.getTimeZone(ids[0]), verified = true)
        // A pick counts only if it is one of the candidates. An empty list or an unknown pick
        // falls back to the device zone with verified = false.
        if (picked != null && ids.contains(picked)) return ZoneChoice(java.util.TimeZone.getTimeZone(picked), verified = true)
        return ZoneChoice(device, verified = false)
    }

    /** Klucz = miejsce zaokrąglone do ~100 m, bez mrugania przy jitterze GPS. */
    private fun key(p: Place) = "%.3f,%.3f".format(Locale.US, p.lat ?: 0.0, p.lon ?: 0.0)
    private fun sp(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("place_tz", Context.MODE_PRIVATE)

    fun picked(c: Context, p: Place?): String? {
        if (p == null) return null
        val s = sp(c)
        // A pick applies only to the same rounded spot, e.g. 52.2297, 21.0122 gives
        // "52.230,21.012". A null coordinate counts as 0.0.
        if (s.getString("for", null) != key(p)) return null
        return s.getString("id", null)
    }

    fun setPicked(c: Context, p: Place, id: String) {
        // Only one pick is stored; a new one replaces it.
        sp(c).edit().putString("for", key(p)).putString("id", id).apply()
    }

    fun forPlace(c: Context, p: Place?): ZoneChoice =
        choose(candidates(p?.cc), java.util.TimeZone.getDefault(), picked(c, p))

    /** Następny kandydat po wybranym (cyklicznie), albo null gdy brak co przełączać. */
    fun nextPick(c: Context, p: Place?): String? {
        val ids = candidates(p?.cc)
        if (p == null || ids.size < 2) return null
        val cur = picked(c, p)
        // With no pick, indexOf gives -1, so the first id is chosen. After the last id the index
        // wraps to 0, e.g. with 3 ids, index 2 becomes 0.
        return ids[(ids.indexOf(cur) + 1) % ids.size]
    }
}
