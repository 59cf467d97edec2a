/*
 * Prayer calculation methods, each holding Fajr and Isha values.
 */
package com.melsavo.os

enum class Method(val label: String, val fajr: Double, val isha: Double, val ishaAfterMaghribMin: Int = 0) {
    MWL("Muslim World League", 18.0, 17.0),
    EGYPT("Egyptian General Authority of Survey", 19.5, 17.5),
    /**
     * Only MAKKAH sets ishaAfterMaghribMin, and its isha value is 0.0.
     */
    MAKKAH("Umm Al-Qura (Makkah)", 18.5, 0.0, ishaAfterMaghribMin = 90),
    KARACHI("University of Islamic Sciences, Karachi", 18.0, 18.0)
}
