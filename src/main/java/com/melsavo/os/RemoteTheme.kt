package com.melsavo.os

// Read-only copy of a device theme: colors, accent, optional background and texts.
class RemoteTheme(
    val id: String,
    val name: String,
    val pro: Boolean,
    val colors: IntArray,
    val accent: Int,
    val bgUrl: String?,
    val title: String?,
    val subtitle: String?,
    val rev: Int,
    val textColor: Int = 0xFFFFFFFF.toInt(),
    val overlay: Int = 40,
    // Optional localized texts, picked per language with the plain ones as fallback.
    val titleAr: String? = null,
    val titleEn: String? = null,
    val subtitleAr: String? = null,
    val subtitleEn: String? = null
) {
    /**
     * Resolved on each call, so one theme object follows a language switch without being rebuilt.
     */
    fun titleFor(arabic: Boolean): String? =
        LocalText.pick(arabic, titleAr, titleEn, title)

    /**
     * Same choice as titleFor, with the plain subtitle as the fallback.
     */
    fun subtitleFor(arabic: Boolean): String? =
        LocalText.pick(arabic, subtitleAr, subtitleEn, subtitle)
}
