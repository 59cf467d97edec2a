package com.melsavo.os

object LocalText {
    /**
     * Only the Arabic and Arabic Supplement Unicode blocks are counted.
     */
    fun hasArabic(s: String): Boolean = s.any { it.code in 0x0600..0x06FF || it.code in 0x0750..0x077F }

    /** Picks the Arabic or English field by locale, falling back to the plain field.
     * Pure function — no Context/Device. */
    fun pick(arabic: Boolean, ar: String?, en: String?, plain: String?): String? {
        // A blank preferred field falls through to the plain field.
        val chosen = if (arabic) ar else en
        if (!chosen.isNullOrBlank()) return chosen
        if (plain.isNullOrBlank()) return null
        // A plain field containing Arabic text is only used in Arabic mode.
        return if (arabic || !hasArabic(plain)) plain else null
    }
}
