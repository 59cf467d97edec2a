/*
 * Builds a D-pad choice card of focusable text rows and, through show, hosts it in an untitled
 * Dialog with a transparent window. content lays out the title and one row per label, tagging each
 * row with its index and calling pick with that index on click. show wraps pick so the dialog is
 * dismissed first, then moves focus to the first row after the dialog is shown.
 */
package com.melsavo.os

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// D-pad picker built from plain focusable Views inside a Dialog, so it reacts
// like the other focusable controls.
object ChoiceDialog {

    /** The choice list as one focusable card; [show] wraps it in its own
     *  Dialog. Rows are tagged "row-<index>". */
    fun content(c: Context, title: String, labels: List<String>, pick: (Int) -> Unit): View {
        // Converts dp to pixels and truncates the result; at density 2.0, dp(24) gives 48.
        val dp = { v: Int -> (v * c.resources.displayMetrics.density).toInt() }
        val card = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(20), dp(24), dp(20))
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat(); setColor(NAVY); setStroke(dp(1), 0x33FFFFFF)
            }
        }
        card.addView(TextView(c).apply {
            text = title; setTextColor(Color.WHITE); textSize = 22f; setTypeface(null, Typeface.BOLD)
            gravity = android.view.Gravity.START
            setPadding(dp(8), 0, dp(8), dp(12))
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        val list = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        // With an empty label list no rows are added, so the "row-0" lookup in show returns null
        // and no focus is requested.
        labels.forEachIndexed { i, label ->
            list.addView(TextView(c).apply {
                text = label; tag = "row-$i"; textSize = 18f
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                setTextColor(Color.WHITE); isFocusable = true; isClickable = true
                setPadding(dp(20), 0, dp(20), 0); minimumHeight = dp(52)
                contentDescription = label
                // Focus pop: gold fill + navy text.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                        cornerRadius = dp(26).toFloat(); setColor(GOLD)
                    })
                    // An empty state set matches every state, so it must be added after the
                    // focused state; otherwise focused rows would never get the gold fill.
                    addState(intArrayOf(), GradientDrawable().apply {
                        cornerRadius = dp(26).toFloat(); setColor(CARD); setStroke(dp(1), 0x33FFFFFF)
                    })
                }
                // The StateListDrawable only swaps the background, so the text colour is switched
                // here to stay readable on the gold fill.
                setOnFocusChangeListener { v, has -> (v as TextView).setTextColor(if (has) NAVY else Color.WHITE) }
                setOnClickListener { pick(i) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        // Rows scroll inside a fixed-width panel.
        card.addView(ScrollView(c).apply { addView(list) },
            LinearLayout.LayoutParams(dp(420), -2))
        return card
    }

    fun show(c: Context, title: String, labels: List<String>, pick: (Int) -> Unit) {
        // lateinit lets the click lambda capture dlg before it is assigned; it is only read on a
        // click, which comes after dlg is set.
        lateinit var dlg: Dialog
        val card = content(c, title, labels) { i -> dlg.dismiss(); pick(i) }
        dlg = Dialog(c)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dlg.setContentView(card)
        // A transparent window background leaves only the rounded card visible.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
        // First row grabs focus.
        card.findViewWithTag<View>("row-0")?.requestFocus()
    }

    /**
     * toInt turns the Long literal into the signed Int colour value that the Android colour
     * setters take.
     */
    private const val NAVY = 0xFF0A1226.toInt()
    private const val CARD = 0xFF12203F.toInt()
    private const val GOLD = 0xFFE6BE70.toInt()
}
