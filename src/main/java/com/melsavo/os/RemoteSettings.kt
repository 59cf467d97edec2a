package com.melsavo.os

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// The Settings screen's preferences, remotely: cards on Home, temperature unit,
// clock 12/24, performance mode, app language, in-app text size, app font, and the
// Adhan settings. Read as one JSON snapshot and written one key at a time.
object RemoteSettings {
    /**
     * Both the allow-list for card_ keys in apply and the order they appear in the snapshot.
     */
    val CARDS = listOf("weather", "prayer", "matches", "inputs")

    fun snapshot(c: Context): JSONObject {
        val o = JSONObject().put("pro", TextScale.proCheck(c))
        for (k in CARDS) o.put("card_$k", UiPrefs.cardShown(c, k))
        o.put("temp", UiPrefs.tempUnit(c))
        o.put("clock", UiPrefs.clockMode(c))
        o.put("perf", UiPrefs.perfMode(c))
        o.put("lang", Lang.choice(c))
        o.put("text_scale", TextScale.stored(c))
        o.put("font", FontPref.stored(c))
        prayer(c, o)
        return o
    }

    // The Prayer card's settings + today's computed times. Negative times mean
    // "no such event" and never land in the object — an absent key means no such
    // time. `prayer_has_place` says whether a place exists, so an empty
    // `prayer_times` is distinguishable from "no place yet".
    private fun prayer(c: Context, o: JSONObject) {
        val method = AdhanScheduler.method(c)
        val delay = AdhanScheduler.delay(c)
        o.put("adhan", AdhanScheduler.enabled(c))
        o.put("prayer_method", method.name)
        o.put("prayer_delay", delay)
        // Same upper bound that apply enforces for prayer_delay.
        o.put("prayer_max_delay", 30)
        // A manual place wins over the saved one.
        val place = PlaceFinder.manual(c) ?: PlaceFinder.saved(c)
        val lat = place?.lat
        val lon = place?.lon
        // A place missing either coordinate counts as no place.
        if (place == null || lat == null || lon == null) {
            o.put("prayer_has_place", false)
            return
        }
        o.put("prayer_has_place", true)
        try {
            val zone = PlaceZone.forPlace(c, place).zone
            // Today is taken in the place's zone, not the device's, so the date can differ from
            // the device's date near midnight.
            val today = Calendar.getInstance(zone)
            // Calendar months are 0-based, hence the +1 (January is 0 and is passed as 1).
            val t = PrayerCalc.times(
                today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH), lat, lon, zone, method, delay
            )
            // Locale.ROOT keeps the digits ASCII whatever the app language. The place's zone gives
            // local times there.
            val hm = SimpleDateFormat("HH:mm", Locale.ROOT)
            hm.timeZone = zone
            val names = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")
            val times = JSONObject()
            for (i in t.indices) if (t[i] >= 0) times.put(names[i], hm.format(Date(t[i])))
            o.put("prayer_times", times)
        } catch (e: Exception) {
            // Never let the calculator break the preferences themselves: the
            // settings above still went out; only today's times are missing.
            Log.w("RemoteSettings",
                "prayer times not added: " + e.javaClass.simpleName)
        }
    }

    private val TEMP = setOf("auto", "c", "f")
    private val CLOCK = setOf("system", "12", "24")
    private val PERF = setOf("auto", "lite", "normal")
    private val LANG = setOf("system", "ar", "en")

    // Applies one key; returns an error code ("unknown_key" | "bad_value" |
    // "pro_required"), or null on success.
    fun apply(c: Context, k: String, v: String): String? {
        when {
            k.startsWith("card_") -> {
                val key = k.removePrefix("card_")
                if (key !in CARDS) return "unknown_key"
                // Only the exact strings "0" and "1" are accepted. "true" or "false" give
                // bad_value.
                if (v != "0" && v != "1") return "bad_value"
                UiPrefs.setCardShown(c, key, v == "1")
            }
            k == "temp" -> { if (v !in TEMP) return "bad_value"; UiPrefs.setTempUnit(c, v) }
            k == "clock" -> { if (v !in CLOCK) return "bad_value"; UiPrefs.setClockMode(c, v) }
            k == "perf" -> { if (v !in PERF) return "bad_value"; UiPrefs.setPerfMode(c, v) }
            // The language change runs on the main thread.
            k == "lang" -> { if (v !in LANG) return "bad_value"
                // Posted, so apply returns success before the language actually changes. The
                // application context keeps the posted task from holding the caller's context.
                Handler(Looper.getMainLooper()).post { Lang.set(c.applicationContext, v) } }
            k == "text_scale" -> { if (v !in TextScale.ORDER) return "bad_value"
                // The value is checked before the pro check, so an invalid value gives bad_value
                // even without pro.
                if (!TextScale.proCheck(c)) return "pro_required"
                TextScale.setMode(c, v) }
            k == "font" -> { if (v !in FontPref.ORDER) return "bad_value"
                if (!FontPref.proCheck(c)) return "pro_required"
                FontPref.setMode(c, v) }
            k == "adhan" -> { if (v != "0" && v != "1") return "bad_value"
                AdhanScheduler.setEnabled(c, v == "1") }
            k == "prayer_method" -> {
                // Exact, case-sensitive match on the enum name.
                val m = Method.values().firstOrNull { it.name == v } ?: return "bad_value"
                AdhanScheduler.setMethod(c, m)
            }
            k == "prayer_delay" -> {
                // 0..30 only, written in canonical form (no sign or leading zeros).
                val n = v.toIntOrNull()
                // "5" and "30" pass. "05", "+5", "-1" and "31" are rejected.
                if (n == null || n !in 0..30 || n.toString() != v) return "bad_value"
                AdhanScheduler.setDelay(c, n)
            }
            else -> return "unknown_key"
        }
        // Reached only after a setter ran.
        return null
    }
}
