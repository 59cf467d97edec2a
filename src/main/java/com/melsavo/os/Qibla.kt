/*
 * Computes the initial great-circle bearing and the distance from a latitude and longitude in
 * degrees to the fixed Kaaba coordinates, and names a bearing by one of eight compass points.
 */
package com.melsavo.os

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Qibla {
    const val KAABA_LAT = 21.4225
    const val KAABA_LON = 39.8262

    /** True bearing to the Kaaba ∈ [0,360), standard great-circle initial bearing. */
    fun bearing(lat: Double, lon: Double): Double {
        val p1 = Math.toRadians(lat)
        val p2 = Math.toRadians(KAABA_LAT)
        val dl = Math.toRadians(KAABA_LON - lon)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 yields (-180, 180]; adding 360 then taking modulo maps, for example, -90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Great-circle distance to Mecca in km (mean earth radius). */
    fun distanceKm(lat: Double, lon: Double): Double {
        val p1 = Math.toRadians(lat)
        val p2 = Math.toRadians(KAABA_LAT)
        val dl = Math.toRadians(KAABA_LON - lon)
        // Haversine term; the next line turns it into a central angle times the 6371 km radius.
        val h = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        return 2.0 * 6371.0 * atan2(sqrt(h), sqrt(1 - h))
    }

    fun compass(deg: Double): String =
        arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((deg + 22.5) % 360) / 45).toInt()]
}
