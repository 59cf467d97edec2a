// Stands in for weather-proxy.example (Weather): /v1/weather?lat=&lon= answers with the current reading of
// the place in weather.tsv nearest to the query, in the JSON Weather.parse reads.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONObject

object WeatherStandIn : StandIn {
    private class Reading(val lat: Double, val lon: Double, val tempC: Double, val humidity: Double, val windMs: Double, val symbol: String)

    private val readings by lazy {
        StandIns.rows("weather.tsv").map { Reading(it[1].toDouble(), it[2].toDouble(), it[3].toDouble(), it[4].toDouble(), it[5].toDouble(), it[6]) }
    }

    override fun serve(c: Call): Response {
        if (c.method != "GET" || c.path != "/v1/weather") return StandIns.error(404, "not_found")
        val lat = c.q("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val lon = c.q("lon")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        if (lat == null || lon == null) return StandIns.error(400, "bad_coordinates")
        val r = readings.minBy { StandIns.km(lat, lon, it.lat, it.lon) }
        return StandIns.json(JSONObject().put("lat", lat).put("lon", lon).put("tempC", r.tempC)
            .put("humidity", r.humidity).put("windMs", r.windMs).put("symbol", r.symbol))
    }
}
