package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

/**
 * The font setting. Any font other than the system one needs Pro: the gate is applied in [mode], while the
 * stored choice is kept as it is, so it comes back once Pro is active again.
 */
object FontPref {

    const val SYSTEM = "system"
    const val CONDENSED = "condensed"
    const val SERIF = "serif"
    const val MEDIUM = "medium"
    const val CASUAL = "casual"

    /** Replaceable hook; defaults to the real Pro check. */
    var proCheck: (Context) -> Boolean = { c -> ProStore(c).has(ProFeature.Customization) }

    /**
     * The cycle order for [next], and the only values [stored] and [setMode] accept.
     */
    val ORDER = listOf(SYSTEM, CONDENSED, SERIF, MEDIUM, CASUAL)

    private fun prefs(c: Context): SharedPreferences {
        // Falls back to the given context when there is no application context. The same "ui" file
        // is used either way.
        val app = c.applicationContext ?: c
        return app.getSharedPreferences("ui", Context.MODE_PRIVATE)
    }

    /** The stored choice, regardless of Pro status. */
    fun stored(c: Context): String {
        val s = prefs(c).getString("font", SYSTEM)
        // A missing or unknown stored value reads as the system font.
        return if (s != null && ORDER.contains(s)) s else SYSTEM
    }

    /** The font in effect: the stored one with Pro, otherwise the system font. */
    fun effective(stored: String, pro: Boolean): String = if (pro) stored else SYSTEM

    /** The font to show on screen. */
    fun mode(c: Context): String =
        effective(stored(c), proCheck(c))

    /** Saves the choice; an unknown value is stored as [SYSTEM]. */
    fun setMode(c: Context, m: String) {
        // commit() writes synchronously, so a [stored] call right after sees the new value.
        prefs(c).edit().putString("font", if (m in ORDER) m else SYSTEM).commit()
    }

    /** The font after [mode] in [ORDER], wrapping around; an unknown mode counts as the first. */
    fun next(mode: String): String {
        // With five fonts, CASUAL at index 4 gives (4 + 1) % 5 = 0, which is SYSTEM. An unknown
        // mode has index -1, is raised to 0 and gives CONDENSED.
        val i = ORDER.indexOf(mode).coerceAtLeast(0)
        return ORDER[(i + 1) % ORDER.size]
    }

    /** The Typeface family to apply, or null for the system font (SYSTEM always null). */
    fun family(mode: String): String? = when (mode) {
        CONDENSED -> "sans-serif-condensed"
        SERIF -> "serif"
        MEDIUM -> "sans-serif-medium"
        CASUAL -> "casual"
        else -> null
    }
}
