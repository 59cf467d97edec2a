/*
 * Single-line, end-ellipsized text view that shrinks its font in 0.5 sp steps from maxSp toward
 * minSp until the text fits the padded width, refitting whenever its size or text changes.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

class FitText(ctx: Context) : TextView(ctx) {
    var maxSp = 14f; var minSp = 7f
    /**
     * Blocks re-entry while a fit is already running.
     */
    private var fitting = false
    init { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

    fun fit() {
        if (fitting) return
        val text = text?.toString() ?: ""; val w = width - paddingLeft - paddingRight
        if (w <= 0 || text.isEmpty()) return
        fitting = true
        val p = Paint(paint); p.typeface = typeface
        val density = resources.displayMetrics.scaledDensity
        var sp = maxSp
        // With 14 and 7, tries 14, 13.5 … 7.5, then stops at 7 without measuring it.
        while (sp > minSp) { p.textSize = sp * density; if (p.measureText(text) <= w) break; sp -= 0.5f }
        // Clamps when the range is not a multiple of 0.5.
        if (sp < minSp) sp = minSp
        // Only write the size when it actually changes.
        val next = sp * density
        if (kotlin.math.abs(textSize - next) > 0.01f) setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        fitting = false
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); fit() }
    /**
     * Before first layout the width is 0; onSizeChanged fits later.
     */
    override fun onTextChanged(t: CharSequence?, s: Int, b: Int, c: Int) { super.onTextChanged(t, s, b, c); if (width > 0) fit() }
}
