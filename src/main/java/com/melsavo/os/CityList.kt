package com.melsavo.os

import android.content.Context
import java.io.InputStream
import java.util.zip.GZIPInputStream

object CityList {
    const val ASSET = "cities5000.tsv.dat"
    const val CREDIT = "City data: GeoNames (CC BY 4.0)"

    @Volatile private var cache: List<CityEntry>? = null

    /** Parse the (gzipped) 7-column TSV. Short rows and rows with bad coordinates are skipped. */
    fun parse(stream: InputStream, gz: Boolean = true): List<CityEntry> {
        val src = if (gz) GZIPInputStream(stream) else stream
        // The sequence is lazy, so toList must run inside useLines, before the reader and stream
        // close.
        return src.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.mapNotNull { line ->
                val c = line.split('\t')
                if (c.size < 7) return@mapNotNull null
                val lat = c[3].toDoubleOrNull() ?: return@mapNotNull null
                val lon = c[4].toDoubleOrNull() ?: return@mapNotNull null
                // An unreadable population becomes 0, so that city loses every size tie.
                CityEntry(c[0], c[1], c[2], lat, lon, c[5], c[6].toLongOrNull() ?: 0L)
            }.toList()
        }
    }

    fun load(ctx: Context): List<CityEntry> {
        cache?.let { return it }
        synchronized(this) {
            // Checked again under the lock so racing callers parse the asset only once; @Volatile
            // lets the unlocked read see a complete list.
            cache?.let { return it }
            // If parsing throws, cache stays null and the next call retries.
            val loaded = ctx.applicationContext.assets.open(ASSET).use { parse(it) }
            cache = loaded
            return loaded
        }
    }

    /** Great-circle distance, kilometres. */
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // The factor is π/180, degrees to radians; one degree of latitude comes out near 111.2 km.
        val dLat = (lat2 - lat1) * 0.017453292519943295
        val dLon = (lon2 - lon1) * 0.017453292519943295
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(lat1 * 0.017453292519943295) * Math.cos(lat2 * 0.017453292519943295) *
            Math.sin(dLon / 2).let { it * it }
        // 6371 is the mean Earth radius in km; rounding can push a just past 1, where asin would
        // return NaN.
        return 2 * 6371.0 * Math.asin(kotlin.math.sqrt(a.coerceIn(0.0, 1.0)))
    }

    /**
     * The [n] cities nearest to a point, biggest-first on ties at equal
     * distance. Distances are in km.
     */
    fun nearest(
        list: List<CityEntry>, lat: Double, lon: Double, n: Int = 8
    ): List<Pair<CityEntry, Double>> =
        list.map { it to km(lat, lon, it.lat, it.lon) }
            .sortedWith(compareBy({ it.second }, { -it.first.pop }))
            .take(n)

    /**
     * Substring match on Latin and Arabic names. Prefix matches sort first;
     * biggest cities win ties.
     */
    fun filter(list: List<CityEntry>, q: String, n: Int = 20): List<CityEntry> {
        val key = q.trim().lowercase()
        // A blank query yields nothing rather than every city.
        if (key.isEmpty()) return emptyList()
        return list
            .filter { it.name.lowercase().contains(key) || it.nameAr.contains(key) }
            .sortedWith(
                compareBy(
                    { !(it.name.lowercase().startsWith(key) || it.nameAr.startsWith(key)) },
                    { -it.pop }
                )
            )
            .take(n)
    }

    /** Promote a picked entry to the app's Place shape. */
    fun toPlace(c: CityEntry, lang: String): Place =
        Place(c.display(lang), null, c.lat, c.lon,
            "manual (GeoNames list)", c.cc)

    /**
     * Fixed quick-pick cities with Arabic names, matched by ID; any ID missing
     * from the list is dropped.
     */
    val QUICK: List<Pair<String, String>> = listOf(
        "281184" to "القدس",        // Jerusalem (PS)
        "250441" to "عمّان",        // Amman (JO)
        "360630" to "القاهرة",      // Cairo (EG)
        "108410" to "الرياض",       // Riyadh (SA)
        "276781" to "بيروت",        // Beirut (LB)
        "98182" to "بغداد",         // Baghdad (IQ)
        "170654" to "دمشق",         // Damascus (SY)
        "290030" to "الدوحة",       // Doha (QA)
        "292968" to "أبوظبي",       // Abu Dhabi (AE)
        "285787" to "الكويت",       // Kuwait City (KW)
        "290340" to "المنامة",      // Manama (BH)
        "287286" to "مسقط",         // Muscat (OM)
        "71137"  to "صنعاء",        // Sana'a (YE)
        "2210247" to "طرابلس",      // Tripoli (LY)
        "2464470" to "تونس",        // Tunis (TN)
        "2507480" to "الجزائر",     // Algiers (DZ)
        "2538475" to "الرباط",      // Rabat (MA)
        "379252" to "الخرطوم",      // Khartoum (SD)
        "53654"  to "مقديشو",       // Mogadishu (SO)
        "2377450" to "نواكشوط",     // Nouakchott (MR)
        "223817" to "جيبوتي",       // Djibouti (DJ)
        "921772" to "موروني"        // Moroni (KM)
    )

    fun quick(list: List<CityEntry>): List<CityEntry> {
        val byId = list.associateBy { it.id }
        // Keeps QUICK order and replaces the list's Arabic name with the one given here.
        return QUICK.mapNotNull { (id, ar) -> byId[id]?.copy(nameAr = ar) }
    }
}
