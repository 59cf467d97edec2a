package com.melsavo.os

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

// App language: Arabic, English, or "system" (follow the device). The choice is
// stored in prefs and applied through AppCompatDelegate's application locales.
// Custom-drawn text goes through [Lang.translate], which looks it up in the Ar
// table when Arabic is on.
object Lang {
    const val EN = "en"
    const val AR = "ar"

    // Follow the device language.
    const val SYSTEM = "system"

    // True when Arabic is in effect.
    @Volatile private var arabic = false

    val ar: Boolean get() = arabic

    // "ar" when Arabic is in effect, otherwise "en".
    val code: String get() = if (arabic) AR else EN

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("lang", Context.MODE_PRIVATE)

    // The saved choice, defaulting to "ar".
    fun choice(c: Context) = prefs(c).getString("choice", AR) ?: AR

    // Explicit "ar" → true, explicit "en" → false; anything else follows the
    // device's current language.
    private fun effective(choice: String): Boolean = when (choice) {
        AR -> true
        EN -> false
        else -> Locale.getDefault().language == AR
    }

    // Restores the saved choice and applies its locale.
    fun init(c: Context) { val ch = choice(c); arabic = effective(ch); apply(ch) }

    fun set(c: Context, ch: String) { prefs(c).edit().putString("choice", ch).commit(); arabic = effective(ch); apply(ch) }

    private fun apply(ch: String) {
        val tags = when (ch) {
            AR -> LocaleListCompat.forLanguageTags(AR)
            EN -> LocaleListCompat.forLanguageTags(EN)
            else -> LocaleListCompat.getEmptyLocaleList()   // follow device
        }
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != tags.toLanguageTags()) {
            AppCompatDelegate.setApplicationLocales(tags)
        }
    }

    fun translate(arabic: Boolean, s: String): String =
        if (arabic) Ar.strings[s] ?: s else s
}
