package com.melsavo.os

import kotlin.math.max

/** Text size bounds for the prayer strip, as fractions of the card height. */
object PrayerText {
    const val NAME = 0.250f
    const val LABEL = 0.146f
    const val TIME = 0.185f
    const val COUNT = 0.250f
    const val MSG = 0.159f
    /**
     * Never below 8px, so minPx yields 6 and stays under max. A 20px strip gives 8 for every
     * block.
     */
    fun maxPx(cardHeightPx: Int, frac: Float): Int = max(8, Math.round(cardHeightPx * frac))
    /** Min = max/2, at least 6px and below max. */
    fun minPx(maxPx: Int): Int = max(6, maxPx / 2).coerceAtMost(maxPx - 1)
}
