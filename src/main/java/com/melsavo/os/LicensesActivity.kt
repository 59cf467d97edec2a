/*
 * Reads the bundled license text once in onCreate and shows it in a monospace TextView inside a
 * focusable ScrollView. The scroll view takes focus after layout, so key presses can scroll it.
 */
package com.melsavo.os

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows the bundled open-source license notices (assets/licenses.txt) in a
 * focusable, scrollable monospace text view.
 */
class LicensesActivity : ScaledActivity(), RemoteOpen {

    /**
     * Converts dp to whole pixels, truncating. For example, 48 at density 2.0 gives 96.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        // Any failure opening or reading the asset leaves the text empty, so the screen shows an
        // empty view instead of crashing.
        val text = try { assets.open("licenses.txt").bufferedReader().use { it.readText() } } catch (_: Exception) { "" }

        val tv = TextView(this).apply {
            setText(text)
            textSize = 14f
            setTextColor(0xFFD5DEF2.toInt())
            textDirection = View.TEXT_DIRECTION_LTR
            setPadding(dp(48), dp(24), dp(48), dp(24))
            typeface = android.graphics.Typeface.MONOSPACE
        }
        val scroll = ScrollView(this).apply {
            background = CoverBackground(context)
            isFocusable = true
            isFocusableInTouchMode = true
            isVerticalScrollBarEnabled = true
            contentDescription = tr("Open-source licenses")
            addView(tv)
        }
        // Posted so that focus is requested after the view is attached.
        scroll.post { scroll.requestFocus() }
        setContentView(scroll)
    }
}
