/*
 * Holds a fixed list of built-in themes, each with an id, a name and three colors, and resolves a
 * saved id to one of them; any miss falls back to the first entry.
 */
package com.melsavo.os

/** Built-in color themes; the first one is the default. */
object Themes {
    const val LOGICAL_DEFAULT = "galaxypeaks"

    val all = listOf(
        Theme("midnight", "Galaxy Peaks",
            intArrayOf(0xFF050A1C.toInt(), 0xFF0A1633.toInt(), 0xFF150C2E.toInt())),
        Theme("ocean", "Ocean",
            intArrayOf(0xFF031A2B.toInt(), 0xFF06406B.toInt(), 0xFF0B6E8A.toInt())),
        Theme("sunset", "Sunset",
            intArrayOf(0xFF2A0B1E.toInt(), 0xFF6B1F3A.toInt(), 0xFFB5532B.toInt())),
        Theme("forest", "Forest",
            intArrayOf(0xFF04160E.toInt(), 0xFF0B3B24.toInt(), 0xFF1F6B3C.toInt())),
        Theme("amoled", "Pure black",
            intArrayOf(0xFF000000.toInt(), 0xFF000000.toInt(), 0xFF05050A.toInt())),
    )

    /**
     * Tied to list position, so reordering all changes the fallback theme.
     */
    val default = all[0]

    /**
     * A null or unknown id, such as "x", returns default ("midnight").
     */
    fun byId(id: String?): Theme = all.firstOrNull { it.id == id } ?: default

    /** The saved theme when [proAllows], otherwise the default. */
    fun effective(savedId: String?, proAllows: Boolean): Theme =
        if (proAllows) byId(savedId) else default
}
