package com.melsavo.os

/** Density math for the Home app grid. Cards grow with the font scale. */
object HomeDensity {
    /** Font scale clamped to 1.0–1.6. */
    fun grow(fontScale: Float): Float = fontScale.coerceIn(1f, 1.6f)

    /** Left edge of the card column; moves left as the font scale grows. */
    fun cardLeft(fontScale: Float): Float = 0.775f - (grow(fontScale) - 1f) * 0.10f

    /** Card height scaled by the clamped font scale. */
    fun cardHeight(base: Float, fontScale: Float): Float = base * grow(fontScale)

    /** Grid gap, scaled with the clamped font scale. */
    fun gap(fontScale: Float): Float = 0.020f * grow(fontScale)

    /** True when not in lite mode and the font scale is below 1.2. */
    fun inactiveIcons(fontScale: Float, lite: Boolean): Boolean = !lite && fontScale < 1.2f
}
