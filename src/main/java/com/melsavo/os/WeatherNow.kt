/*
 * Holds one immutable weather reading that Weather.parse builds from the proxy's JSON.
 */
package com.melsavo.os

/**
 * Humidity, wind and symbol are null when the JSON lacks them; stale defaults to false.
 */
class WeatherNow(
    val lat: Double, val lon: Double, val tempC: Double,
    val humidity: Double?, val windMs: Double?,
    val symbol: String?, val stale: Boolean
)
