package com.melsavo.os

/** A location with its city, country, coordinates, where it came from and an optional country code. */
data class Place(
    val city: String?,
    val country: String?,
    val lat: Double?,
    val lon: Double?,
    val source: String,
    val cc: String? = null,
)
