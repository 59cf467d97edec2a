package com.melsavo.os

import kotlin.Pair
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONObject

/**
 * Alert styling logic. Colours are ALWAYS gated by a WCAG contrast check
 * (min 4.5) so text can never render unreadable; anything failing
 * falls back to null (the default colours).
 */
object AlertStyle {
    const val TICKER = "ticker"
    const val PANEL = "panel"
    val themes: Map<String, Pair<String, String>> = linkedMapOf(   // theme -> (fg,bg)
        "classic" to ("#FFFFFF" to "#102030"),
        "alert" to ("#FFFFFF" to "#B00020"),
        "gold" to ("#1A1A1A" to "#FFD54F"),
        "green" to ("#FFFFFF" to "#1B5E20"),
        "light" to ("#111111" to "#F5F5F5"),
    )
    private val hex = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * DEFAULT_BG alpha is 0xDD, unlike the opaque parsed colours.
     */
    val DEFAULT_TEXT = 0xFFE6ECFA.toInt(); val DEFAULT_BG = 0xDD0E1A3E.toInt()
    const val MIN_CONTRAST = 4.5

    /**
     * Anything but exactly "panel", including null or other casing, renders as ticker.
     */
    fun style(raw: String?): String = if (raw == PANEL) PANEL else TICKER

    /**
     * Only #RRGGBB is accepted, forced opaque, so "#B00020" gives 0xFFB00020; any other form gives
     * null.
     */
    fun parseColor(raw: String?): Int? =
        if (raw != null && hex.matches(raw)) (0xFF000000 or raw.substring(1).toLong(16)).toInt() else null

    /**
     * Standard sRGB-to-linear step for WCAG relative luminance.
     */
    private fun lin(c: Int): Double { val s = c / 255.0; return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4) }

    private fun lum(argb: Int): Double = 0.2126 * lin((argb shr 16) and 0xFF) +
        0.7152 * lin((argb shr 8) and 0xFF) + 0.0722 * lin(argb and 0xFF)

    /** WCAG contrast ratio between two colours (1..21). */
    fun contrast(a: Int, b: Int): Double { val la = lum(a); val lb = lum(b); return (max(la, lb) + 0.05) / (min(la, lb) + 0.05) }

    /** Custom fg/bg iff both are valid hex AND pass the contrast gate; else null (default). */
    fun colors(fg: String?, bg: String?): Pair<Int, Int>? {
        // If either colour fails to parse, the result is null, so one custom colour is never
        // paired with a default.
        val f = parseColor(fg) ?: return null; val b = parseColor(bg) ?: return null
        return if (contrast(f, b) >= MIN_CONTRAST) (f to b) else null
    }

    /** Explicit fg/bg (gated), else the theme preset's colours (gated). Unknown/invalid -> null. */
    fun resolve(theme: String?, fg: String?, bg: String?): Pair<Int, Int>? {
        // A failing custom pair falls through to the theme rather than returning null.
        colors(fg, bg)?.let { return it }
        // A null or unknown theme name gives null.
        val t = themes[theme ?: return null] ?: return null
        return colors(t.first, t.second)
    }

    /** Render-style from a message JSONObject (unknown->TICKER). */
    fun styleOf(m: JSONObject): String = style(m.opt("style") as? String)
    /** Computed (fg,bg) ARGB from a message, or null -> defaults. */
    fun colorsOf(m: JSONObject): Pair<Int, Int>? =
        resolve(m.opt("theme") as? String, m.opt("fg") as? String, m.opt("bg") as? String)
}
