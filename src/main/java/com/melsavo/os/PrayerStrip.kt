package com.melsavo.os

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat

/**
 * Prayer overlay row: label, prayer name and time on the left, a divider, the
 * countdown on the right, plus a centered status message mode.
 */
class PrayerStrip(ctx: Context) : LinearLayout(ctx) {
    /**
     * Both label views use the dimmer grey; the other views use the default white.
     */
    private val lab = makeTextView(11f, false, 0xFFD5DCE8.toInt())
    private val name = makeTextView(19f, true)
    private val time = makeTextView(14f, false)
    private val rlab = makeTextView(11f, false, 0xFFD5DCE8.toInt())
    private val count = makeTextView(19f, true)
    private val msg = makeTextView(12f, true)

    // The two columns are weighted containers separated by a hairline divider

    private val left = LinearLayout(ctx).apply { orientation = VERTICAL }
    private val right = LinearLayout(ctx).apply { orientation = VERTICAL }
    private val div = View(ctx).apply { setBackgroundColor(0x99FFFFFF.toInt()) }

    private fun makeTextView(size: Float, bold: Boolean, c: Int = 0xFFFFFFFF.toInt()) = TextView(context).apply {
        setTextColor(c); gravity = Gravity.CENTER; maxLines = 1
        if (bold) setTypeface(null, Typeface.BOLD)
        // A dark shadow keeps the light text readable on light backgrounds.
        setShadowLayer(8f, 0f, 1f, 0xCC000000.toInt())
        // Shrinks the text to fit, between 8sp and the given size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, size.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
    }

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // Keep the row left-to-right so an RTL locale does not mirror it.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // Left column: label, prayer name, time; right column: label, countdown.
        left.addView(lab, LinearLayout.LayoutParams(-1, 0, 1f))
        // With zero heights the weights split each column: 1:2:1.4 on the left and 1:3.4 on the
        // right, giving the countdown the largest share.
        left.addView(name, LinearLayout.LayoutParams(-1, 0, 2f))
        left.addView(time, LinearLayout.LayoutParams(-1, 0, 1.4f))
        right.addView(rlab, LinearLayout.LayoutParams(-1, 0, 1f))
        right.addView(count, LinearLayout.LayoutParams(-1, 0, 3.4f))
        // Density converts dp to pixels; the divider is at least 1 px wide and inset 6 dp at the
        // top and bottom.
        val d = resources.displayMetrics.density
        addView(left, LinearLayout.LayoutParams(0, -1, 1f)); addView(div, LinearLayout.LayoutParams(maxOf(1, (1 * d).toInt()), -1).apply { setMargins(0, (6 * d).toInt(), 0, (6 * d).toInt()) })
        addView(right, LinearLayout.LayoutParams(0, -1, 1f))
        // The message shares the row with the columns; show and showMessage each hide the other
        // mode.
        addView(msg, LinearLayout.LayoutParams(0, -1, 1f))

    }

    fun show(label: String, prayer: String, at: String, remLabel: String, remaining: String) {
        lab.text = label; name.text = prayer; time.text = at; rlab.text = remLabel; count.text = remaining
        left.visibility = View.VISIBLE; right.visibility = View.VISIBLE; div.visibility = View.VISIBLE; msg.visibility = View.GONE
        // One combined description lets the row be spoken as a single item.
        contentDescription = "$label $prayer $at, $remLabel $remaining"
    }

    /**
     * The text is only reset when it changes, which avoids relayout and auto-size work on every
     * tick.
     */
    fun setRemaining(s: String) { if (count.text.toString() != s) count.text = s }

    fun showMessage(text: String) {
        msg.text = text; left.visibility = View.GONE; right.visibility = View.GONE; div.visibility = View.GONE
        msg.visibility = View.VISIBLE; contentDescription = text
    }

}
