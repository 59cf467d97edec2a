package com.melsavo.os

import android.content.Context

/**
 * Text-size mode: scales the app's text — Small .85x, Normal 1x, Large 1.2x,
 * Extra-large 1.4x. PRO-gated via [ProFeature.Customization] (free users are
 * always effectively Normal; the stored preference is kept).
 */
object TextScale {
    const val SMALL = "small"
    const val NORMAL = "normal"
    const val LARGE = "large"
    const val XL = "xl"
    val ORDER = listOf(SMALL, NORMAL, LARGE, XL)

    // Decides whether the stored size may be used; replaceable.
    var proCheck: (Context) -> Boolean = { ProStore(it).has(ProFeature.Customization) }

    private fun prefs(c: Context) =
        (c.applicationContext ?: c).getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored value reads as NORMAL.
     */
    fun stored(c: Context): String = prefs(c).getString("text_scale", NORMAL)
        ?.takeIf { it in ORDER } ?: NORMAL

    // Pure policy: free → always Normal regardless of stored preference.
    fun effective(stored: String, pro: Boolean): String = if (pro) stored else NORMAL

    fun mode(c: Context): String = effective(stored(c), proCheck(c))

    fun setMode(c: Context, m: String) {
        prefs(c).edit().putString("text_scale",
            if (m in ORDER) m else NORMAL).commit()
    }

    // Pure mapping — the one place the multipliers live.
    fun multiplier(mode: String): Float = when (mode) {
        SMALL -> 0.85f
        LARGE -> 1.2f
        XL -> 1.4f
        else -> 1.0f
    }

    fun next(mode: String): String {
        // An unknown mode gives index -1, which is coerced to 0, so the next mode is NORMAL. XL
        // (index 3) wraps to (3+1)%4 = 0, which is SMALL.
        val i = ORDER.indexOf(mode).coerceAtLeast(0)
        return ORDER[(i + 1) % ORDER.size]
    }

    fun factor(c: Context): Float = multiplier(mode(c))

    // A context whose font scale is multiplied by the current factor.
    fun wrap(b: Context): Context {
        // The configuration is copied so that the base context's own configuration is not changed.
        val cfg = android.content.res.Configuration(b.resources.configuration)
        // This multiplies the system font scale rather than replacing it, so the device setting is
        // kept. For example, 1.15 × Large 1.2 = 1.38.
        cfg.fontScale = b.resources.configuration.fontScale * factor(b)
        return b.createConfigurationContext(cfg)
    }
}
