package com.melsavo.os

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

// Base activity that applies the TextScale factor and the chosen font before the
// UI is built, and recreates itself when either setting changes.
open class ScaledActivity : AppCompatActivity() {

    // Factor and system scale USED for the current override — recreate when
    // the factor or the font moves on the outside.
    private var usedFactor = 1f
    private var systemScale = 1f
    private var usedFont = "system"

    /**
     * These captured values are what onResume compares against, so they must be read from the same
     * context that gets wrapped.
     */
    override fun attachBaseContext(newBase: Context) {
        usedFont = FontPref.mode(newBase)
        usedFactor = TextScale.factor(newBase)
        systemScale = newBase.resources.configuration.fontScale
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // Scale the system font scale seen at attach time by the app factor.
        if (overrideConfiguration != null && systemScale > 0f)
            // For example, a system scale of 1.15 with a factor of 1.2 gives 1.38. When
            // systemScale is zero, the override is left as passed.
            overrideConfiguration.fontScale = systemScale * usedFactor
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onContentChanged() {
        super.onContentChanged()
        val root = window.decorView
        // Runs after every content change, so views inflated later also get the font.
        FontApplier.apply(root, usedFont)
    }

    override fun onResume() {
        super.onResume()
        // recreate runs attachBaseContext again, which re-captures both values, so this does not
        // repeat once they match.
        if (TextScale.factor(this) != usedFactor || FontPref.mode(this) != usedFont) recreate()
    }
}
