/*
 * Holds one city record and picks which of its two names to show.
 */
package com.melsavo.os

data class CityEntry(
    val id: String, val name: String, val nameAr: String,
    val lat: Double, val lon: Double, val cc: String, val pop: Long
) {
    /**
     * Uses nameAr only when lang is exactly "ar" and nameAr is non-empty; otherwise uses name.
     */
    fun display(lang: String): String = if (lang == "ar" && nameAr.isNotEmpty()) nameAr else name
}
