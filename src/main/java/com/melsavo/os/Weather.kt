package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Random
import org.json.JSONObject

/**
 * Ambient weather fetched through a proxy and cached in SharedPreferences.
 * The network is touched only when the coarse location changed or the
 * cached reading is older than the TTL plus a stable per-install jitter.
 * The JSON blob and the key it was fetched for are written in ONE
 * prefs apply() — a timestamp is never shown against a different place.
 */
object Weather {
    /** Credit line for the weather source. */
    const val CREDIT = "Weather: MET Norway"

    /** Display TTL: a cached reading younger than this is shown as fresh. */
    private const val FRESH_MS = 30L * 60 * 1000

    /** Accepted age bound; older = no card. */
    private const val USABLE_MS = 3L * 60 * 60 * 1000

    const val URL_BASE = "https://weather-proxy.example/v1/weather"

    fun emoji(symbol: String?): String {
        // Order matters: more specific names are matched before broader ones.
        val s = symbol?.lowercase(Locale.US) ?: return ""
        val night = s.endsWith("_night") || s.endsWith("_polartwilight")
        // substringBeforeLast returns the whole string when the suffix is absent, so unsuffixed
        // symbols pass through.
        val base = s.substringBeforeLast("_day").substringBeforeLast("_night").substringBeforeLast("_polartwilight")
        // Thunder comes first because "rainandthunder" also contains "rain". Partlycloudy precedes
        // cloudy because it contains "cloudy".
        return when {
            "thunder" in base -> "⛈️"
            "sleet" in base -> "🌨️"
            "snow" in base -> "❄️"
            "drizzle" in base -> "🌦️"
            "rain" in base -> if (base.startsWith("light")) "🌦️" else "🌧️"
            "clearsky" in base -> if (night) "🌙" else "☀️"
            "fair" in base -> if (night) "🌙" else "🌤️"
            "partlycloudy" in base -> "⛅"
            "cloudy" in base -> "☁️"
            "fog" in base -> "🌫️"
            else -> ""
        }
    }

    /**
     * optDouble yields NaN for non-numeric values; that is reported as null.
     */
    private fun num(o: JSONObject, k: String): Double? =
        if (o.isNull(k)) null else o.optDouble(k).takeIf { !it.isNaN() }

    fun parse(json: String): WeatherNow? = try {
        val o = JSONObject(json)
        // Missing lat, lon or a null tempC gives null. Any JSON error does the same.
        if (!o.has("tempC") || o.isNull("tempC") || !o.has("lat") || !o.has("lon")) null
        else {
            // An empty string or the literal text "null" both mean no symbol.
            val symbol = if (o.isNull("symbol")) null else o.optString("symbol", "")
            WeatherNow(
                o.getDouble("lat"), o.getDouble("lon"), o.getDouble("tempC"),
                num(o, "humidity"), num(o, "windMs"),
                symbol.takeUnless { it.isNullOrEmpty() || it == "null" },
                o.optBoolean("stale", false)
            )
        }
    } catch (_: Exception) { null }

    private fun sp(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("weather", Context.MODE_PRIVATE)

    /** The fast path: cached reading or null — no network. */
    fun cached(ctx: Context, nowMs: Long = System.currentTimeMillis()): WeatherNow? {
        val p = sp(ctx)
        if (!usable(nowMs, p.getLong("at", 0L))) return null
        return parse(p.getString("json", null) ?: return null)
    }

    /** The coarse place to show: manual first, else the saved one; null
     *  when there is none or it lacks coordinates. */
    fun place(ctx: Context): Place? {
        val p = PlaceFinder.manual(ctx) ?: PlaceFinder.saved(ctx)
        return if (p?.lat != null && p.lon != null) p else null
    }

    /** Refresh when the cached place differs from the current coarse one or
     *  the cached reading is older than TTL+jitter. [done] fires on the main
     *  thread after a fresh parsed reading is cached. */
    fun refresh(ctx0: Context, done: () -> Unit) {
        val ctx = ctx0.applicationContext
        val place = place(ctx) ?: return
        val p = sp(ctx)
        // Key by coarse place, rounded to 2 decimals.
        val key = String.format(Locale.US, "%.2f,%.2f", place.lat, place.lon)
        val jitter = run {
            val prefs = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
            var j = prefs.getLong("wj", -1)
            // A value below zero means unset. The jitter is 0 to 299 s, stored once per install.
            if (j < 0) { j = Random().nextInt(300) * 1000L; prefs.edit().putLong("wj", j).apply() }
            j
        }
        val samePlace = p.getString("key", null) == key
        val at = p.getLong("at", 0L)
        // Example: with a 120 s jitter, the same place refetches after 32 minutes.
        if (samePlace && !needsRefresh(System.currentTimeMillis(), at, jitter)) return
        Thread {
            val ok = try {
                val url = "$URL_BASE?lat=${String.format(Locale.US, "%.2f", place.lat)}&lon=${String.format(Locale.US, "%.2f", place.lon)}"
                val c = URL(url).openConnection() as HttpURLConnection
                // Redirects are not followed, so a 3xx response yields no body.
                c.connectTimeout = 8000; c.readTimeout = 10000; c.instanceFollowRedirects = false
                val body = if (c.responseCode == 200) {
                    val bos = ByteArrayOutputStream()
                    val buf = ByteArray(2048)
                    // Closed even when the read fails, so the connection is not left open.
                    c.inputStream.use { ins -> do {
                        val n = ins.read(buf)
                        if (n < 0) break
                        bos.write(buf, 0, n)
                    } while (bos.size() <= 16384) }
                    if (bos.size() <= 16384) bos.toString("UTF-8") else null
                } else null
                // Only a parseable body is stored; a failed fetch keeps the previous cache.
                val good = body != null && parse(body) != null
                if (good) p.edit().putString("json", body).putString("key", key).putLong("at", System.currentTimeMillis()).apply()
                c.disconnect(); good
            } catch (e: Exception) { false }
            // [done] never fires on failure.
            if (ok) Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }

    /** Fetch needed when there is no reading, it is older than TTL + jitter,
     *  or the clock went backward. */
    fun needsRefresh(nowMs: Long, fetchedMs: Long, jitterMs: Long): Boolean =
        fetchedMs <= 0 || (nowMs - fetchedMs) >= FRESH_MS + jitterMs || nowMs < fetchedMs

    /** Acceptance of a cached reading (no fetch): age between 0 and 3h;
     *  clock skew in either direction rejects it. */
    fun usable(nowMs: Long, fetchedMs: Long): Boolean =
        fetchedMs > 0 && nowMs >= fetchedMs && (nowMs - fetchedMs) <= USABLE_MS
}
