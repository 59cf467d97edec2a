// Stands in for nominatim.openstreetmap.org (PlaceFinder): /search looks the query up in cities.tsv (a whole name
// first, then a name that starts with it, in English or Arabic), /reverse gives the city nearest to the
// coordinates (within 100 km); both answer in the jsonv2 shape PlaceFinder reads, named in the asked language.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONArray
import org.json.JSONObject

object NominatimStandIn : StandIn {
    private class City(val name: String, val nameAr: String, val country: String, val countryAr: String, val cc: String, val lat: Double, val lon: Double)

    private val cities by lazy { StandIns.rows("cities.tsv").map { City(it[0], it[1], it[2], it[3], it[4], it[5].toDouble(), it[6].toDouble()) } }

    private fun place(c: City, ar: Boolean): JSONObject {
        val name = if (ar) c.nameAr else c.name; val country = if (ar) c.countryAr else c.country
        return JSONObject().put("lat", c.lat.toString()).put("lon", c.lon.toString()).put("name", name)
            .put("display_name", "$name, $country").put("category", "place").put("type", "city")
            .put("address", JSONObject().put("city", name).put("country", country).put("country_code", c.cc.lowercase()))
    }

    override fun serve(c: Call): Response {
        val ar = c.q("accept-language")?.startsWith("ar") == true
        return when (c.path) {
            "/search" -> {
                val q = c.q("q")?.trim()?.lowercase() ?: return StandIns.error(400, "missing q")
                val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 40) ?: 10
                val names = { x: City -> listOf(x.name.lowercase(), x.nameAr) }
                val hits = cities.filter { x -> names(x).any { it == q } } +
                    cities.filter { x -> names(x).none { it == q } && q.isNotEmpty() && names(x).any { it.startsWith(q) } }
                StandIns.json(JSONArray(hits.take(limit).map { place(it, ar) }))
            }
            "/reverse" -> {
                val lat = c.q("lat")?.toDoubleOrNull(); val lon = c.q("lon")?.toDoubleOrNull()
                if (lat == null || lon == null) return StandIns.error(400, "missing lat or lon")
                val near = cities.minBy { StandIns.km(lat, lon, it.lat, it.lon) }
                if (StandIns.km(lat, lon, near.lat, near.lon) > 100) StandIns.json(JSONObject().put("error", "Unable to geocode"))
                else StandIns.json(place(near, ar))
            }
            else -> StandIns.error(404, "not_found")
        }
    }
}
