/*
 * Works out where the device is and turns that into a Place. A location fix comes from the newest
 * remembered system fix if it is under 15 minutes old, or else from a one-off update request with
 * a timeout. A typed city name or a pair of coordinates is resolved through the platform Geocoder
 * first and an OpenStreetMap Nominatim HTTP query second. Manual and detected places are kept in
 * two separate SharedPreferences files, so clearing the manual choice leaves the detected one
 * untouched.
 */
package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Keeps no fields of its own. Persistent data lives in SharedPreferences, and each call looks up
 * the location service again.
 */
object PlaceFinder {
    // Punkt uznajemy za aktualny tylko, gdy jest świeży (15 minut).
    const val MAX_AGE_MS = 15 * 60 * 1000L

    /** Najświeższa zapamiętana lokalizacja, jaką daje system (spośród włączonych dostawców). */
    fun lastKnown(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // Only enabled providers are asked, and any of them may have no cached fix. The newest
            // fix by timestamp wins. Without location permission the SecurityException yields
            // null.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) { null }
    }

    /** Czy lokalizacja jest wystarczająco świeża (nie starsza niż MAX_AGE_MS i nie z przyszłości). */
    fun isFresh(loc: Location?, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (loc == null) return false
        val age = nowMs - loc.time
        // For example, with now at 1,000,000 and a fix time of 200,000, the age is 800,000 ms,
        // which is within 900,000, so the fix is fresh. A negative age means the fix is
        // timestamped after now, and it is rejected.
        return age in 0..MAX_AGE_MS
    }

    /**
     * Najpierw bierze zapamiętany, ŚWIEŻY punkt.
     * Gdy brak albo się zestarzał, pyta o bieżącą pozycję (sieć/GPS) z twardym limitem czasu.
     */
    fun fresh(ctx: Context, timeoutMs: Long = 10_000): Location? {
        // The return inside let leaves fresh itself, so a fresh cached fix skips the whole update
        // request.
        lastKnown(ctx)?.let { if (isFresh(it)) return it }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // The network provider is tried before GPS, and an exception from isProviderEnabled counts
        // as disabled. With neither provider enabled there is nothing to ask, so the result is
        // null.
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) } ?: return null
        val latch = CountDownLatch(1)
        var got: Location? = null
        return try {
            // The first fix releases the latch. Later callbacks may still overwrite got, but
            // counting down again has no effect.
            val listener = LocationListener { loc -> got = loc; latch.countDown() }
            lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            // The listener runs on the main looper, so this wait lets a fix arrive only when fresh
            // is called from another thread.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // This also runs after a timeout, so the update request is always unregistered before
            // returning.
            lm.removeUpdates(listener)
            // On timeout got is still null. A delivered fix older than MAX_AGE_MS is also dropped.
            got?.takeIf { isFresh(it) }
        } catch (e: Exception) { null }
    }

    /** Wyszukanie miasta po nazwie. */
    fun search(ctx: Context, name: String, lang: String = Lang.code): Place? {
        // 1) Geokoder systemu (jeśli jest)
        try {
            if (Geocoder.isPresent()) {
                @Suppress("DEPRECATION")
                val a = Geocoder(ctx, Locale(lang)).getFromLocationName(name, 1)?.firstOrNull()
                // If the address has no locality, the typed name is used as the city.
                if (a != null) return Place(a.locality ?: name, a.countryName, a.latitude, a.longitude, "manual", a.countryCode?.uppercase(Locale.ROOT))
            }
        } catch (e: Exception) {}
        // 2) Awaryjnie darmowy Nominatim
        return try {
            // Encoding keeps spaces and non-ASCII letters valid in the query, and limit=1 asks for
            // only the top match.
            val q = java.net.URLEncoder.encode(name, "UTF-8")
            val conn = (java.net.URL("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=1&addressdetails=1&q=$q&accept-language=$lang").openConnection() as java.net.HttpURLConnection)
            conn.setRequestProperty("User-Agent", "InfinityTVOS/1.0")
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            // An HTTP error status makes inputStream throw, which ends up as a null result.
            val arr = org.json.JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            if (arr.length() == 0) null else {
                val o = arr.getJSONObject(0)
                // This path leaves the country name null. A missing country_code gives an empty
                // string, which the length check turns into null.
                Place(o.optString("name", name), null, o.getDouble("lat"), o.getDouble("lon"), "manual", o.optJSONObject("address")?.optString("country_code")?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 })
            }
        } catch (e: Exception) { null }
    }

    // Preferencje recznie wybranego miejsca. Przezywa restart aplikacji.
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("place", Context.MODE_PRIVATE)

    /** Zapisz miejsce podane recznie (wymus) - bez nadpisywania detekcyjnego cache. */
    fun saveManual(ctx: Context, p: Place) = prefs(ctx).edit()
        .putString("city", p.city).putString("country", p.country)
        .putString("lat", p.lat.toString()).putString("lon", p.lon.toString())
        .putString("cc", p.cc).apply()

    /** Ostatnie recznie podane miasto (osobne od wykrytego). Null jesli nie bylo. */
    fun manual(ctx: Context): Place? = prefs(ctx).getString("city", null)?.let {
        // The city key alone decides whether a manual place exists. Coordinates that do not parse
        // come back as null.
        Place(it, prefs(ctx).getString("country", null),
            prefs(ctx).getString("lat", null)?.toDoubleOrNull(), prefs(ctx).getString("lon", null)?.toDoubleOrNull(),
            "manual", prefs(ctx).getString("cc", null))
    }

    /** Zapisz wykryte (detekcyjne) miejsce do osobnego kanalu. */
    fun saveDetected(ctx: Context, p: Place) = ctx.getSharedPreferences("place_detected", Context.MODE_PRIVATE).edit()
        .putString("city", p.city).putString("country", p.country)
        .putString("lat", p.lat.toString()).putString("lon", p.lon.toString())
        .putString("cc", p.cc).putLong("at", System.currentTimeMillis()).apply()

    /** Zapamietane wykryte miejsce na wypadek braku swiezej pozycji. */
    fun saved(ctx: Context): Place? = ctx.getSharedPreferences("place_detected", Context.MODE_PRIVATE).getString("city", null)?.let {
        val p = ctx.getSharedPreferences("place_detected", Context.MODE_PRIVATE)
        // The same layout as manual() is used, but the source is tagged "detected".
        Place(it, p.getString("country", null), p.getString("lat", null)?.toDoubleOrNull(), p.getString("lon", null)?.toDoubleOrNull(), "detected", p.getString("cc", null))
    }

    /** Wyczysc recznie podane miasto (przywroc auto). */
    fun clearManual(ctx: Context) { prefs(ctx).edit().clear().apply() }

    /** Nazwa miejscowości po współrzędnych (odwrotne geokodowanie). Systemowy Geocoder → awaryjnie Nominatim. */
    fun reverse(ctx: Context, lat: Double, lon: Double, lang: String = Lang.code): Place? {
        // 1) Geokoder systemu, jeśli dostępny.
        try {
            if (Geocoder.isPresent()) {
                @Suppress("DEPRECATION")
                val a = Geocoder(ctx, Locale(lang)).getFromLocation(lat, lon, 1)?.firstOrNull()
                // The city falls back from locality to subAdminArea to adminArea. If all three are
                // null, the lookup drops to Nominatim.
                val city = a?.locality ?: a?.subAdminArea ?: a?.adminArea
                if (city != null) return Place(city, a?.countryName, lat, lon, "device geocoder", a?.countryCode?.uppercase(Locale.ROOT))
            }
        } catch (e: Exception) { /* usługa geokodera nieobecna — zejście niżej */ }
        // 2) Awaryjnie: zapytaj OSM Nominatim wprost.
        return reverseOsm(lat, lon, lang)
    }

    /** Awaryjnie: darmowy Nominatim (OSM). */
    fun reverseOsm(lat: Double, lon: Double, lang: String): Place {
        return try {
            // zoom=10 asks for an address at roughly city level.
            val url = URL("https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&lat=$lat&lon=$lon&accept-language=$lang")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                setRequestProperty("User-Agent", "InfinityTVOS/1.0")
                connectTimeout = 6000; readTimeout = 6000
            }
            val a = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optJSONObject("address")
            // Missing keys and empty strings both give null, so the elvis chain below moves on.
            fun f(k: String) = a?.optString(k)?.takeIf { it.isNotEmpty() }
            // For example, an address holding only "village" and "state" yields the village name.
            val city = f("city") ?: f("town") ?: f("village") ?: f("state")
            Place(city, f("country"), lat, lon, "OpenStreetMap Nominatim", a?.optString("country_code")?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 })
        } catch (e: Exception) {
            // This method never returns null. On failure it keeps the coordinates, leaves city
            // null and records the exception class, for example "unavailable:
            // SocketTimeoutException".
            Place(null, null, lat, lon, "unavailable: ${e.javaClass.simpleName}")
        }
    }
}
