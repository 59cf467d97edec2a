package com.melsavo.os

/**
 * Deterministic provider crests: a short code and a palette color derived from the provider name.
 */
object CrestBadge {
    private val palette = intArrayOf(
        0xFF1F4E79.toInt(), // navy
        0xFF7A1F2B.toInt(), // burgundy
        0xFF1F6B4A.toInt(), // green
        0xFF5B3A7A.toInt(), // purple
        0xFF7A5A1F.toInt(), // ochre
        0xFF2B5F6B.toInt(), // teal
        0xFF4A4A4A.toInt(), // gray
        0xFF6B2B5A.toInt(), // plum
    )

    /** An explicit 2-4 letter [short] wins. Otherwise the initials of the first words. Otherwise the name's
     * leading letters. An empty name yields an empty code rather than crashing. */
    fun code(name: String, short: String = ""): String {
        // A short code such as "hbo" becomes "HBO"; "h-b" fails the letter/digit check.
        if (short.trim().length in 2..4 && short.trim().all { it.isLetterOrDigit() }) {
            return short.trim().uppercase()
        }
        val words = name.trim().split(Regex("\\s+")).filter { w -> w.any { it.isLetterOrDigit() } }
        // "Sky Sports News HD" gives "SSN"; the single word "ESPN" gives "ESP".
        return if (words.size >= 2) words.take(3).map { w -> w.first { it.isLetterOrDigit() } }.joinToString("").uppercase()
        else name.trim().filter { c -> c.isLetterOrDigit() }.take(3).uppercase()
    }

    /** The deterministic per-provider color: one name always yields one color, distributed across the palette. */
    fun color(name: String): Int =
        palette[(name.trim().lowercase().hashCode() and Int.MAX_VALUE) % palette.size]
}
