/*
 * Lays children left to right, wrapping to a new row when the next child would exceed the padded
 * width. onMeasure and onLayout apply the same wrap rule, so the measured height matches the
 * placed rows. Gone children are skipped in both passes. Rows can be centered, and RTL mirrors
 * positions from the right edge.
 */
package com.melsavo.os

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import kotlin.math.max

class FlowLayout(c: Context) : ViewGroup(c) {
    var centerRows = false   // center each row horizontally

    /**
     * Margin params are required because both passes cast every child's params.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(lp: LayoutParams?): LayoutParams = MarginLayoutParams(lp)
    override fun checkLayoutParams(lp: LayoutParams?) = lp is MarginLayoutParams

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val maxW = MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight
        var rowW = 0; var rowH = 0; var totalH = 0; var usedW = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i); if (v.visibility == GONE) continue
            // Each child is measured against the full parent spec with no width used.
            measureChildWithMargins(v, wSpec, 0, hSpec, 0)
            val lp = v.layoutParams as MarginLayoutParams
            val cw = v.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = v.measuredHeight + lp.topMargin + lp.bottomMargin
            // A row only wraps once it is non-empty, so a child wider than maxW still gets a row
            // alone; with maxW 100, widths 60 and 50 give two rows.
            if (rowW > 0 && rowW + cw > maxW) { totalH += rowH; rowW = 0; rowH = 0 }
            rowW += cw; rowH = max(rowH, ch); usedW = max(usedW, rowW)
        }
        // Adds the last row, which the loop never closes.
        totalH += rowH
        setMeasuredDimension(
            resolveSize(usedW + paddingLeft + paddingRight, wSpec),
            resolveSize(totalH + paddingTop + paddingBottom, hSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val maxW = (r - l) - paddingLeft - paddingRight
        var x = 0; var y = paddingTop; var rowH = 0; var rowLeft = 0
        var onLine = 0
        for (i in 0 until childCount) {
            val v = getChildAt(i); if (v.visibility == GONE) continue
            val lp = v.layoutParams as MarginLayoutParams
            val cw = v.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = v.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x > 0 && x + cw > maxW) { y += rowH; x = 0; rowH = 0; onLine = 0 }
            // Offset is set once per row: maxW 100 and row width 60 give 20.
            if (onLine == 0 && centerRows) rowLeft = max(0, (maxW - lineWidthFrom(i, maxW)) / 2)
            // RTL places the child's right edge rowLeft + x in from the right padding.
            val cl = if (rtl) (r - l) - paddingRight - rowLeft - x - cw + lp.leftMargin
                     else paddingLeft + rowLeft + x + lp.leftMargin
            v.layout(cl, y + lp.topMargin, cl + v.measuredWidth, y + lp.topMargin + v.measuredHeight)
            x += cw; rowH = max(rowH, ch); onLine++
        }
    }
    /**
     * Sums widths from start until the same wrap rule breaks the row.
     */
    private fun lineWidthFrom(start: Int, maxW: Int): Int {
        var x = 0
        for (i in start until childCount) {
            val v = getChildAt(i); if (v.visibility == GONE) continue
            val lp = v.layoutParams as MarginLayoutParams
            val cw = v.measuredWidth + lp.leftMargin + lp.rightMargin
            if (x > 0 && x + cw > maxW) break
            x += cw
        }
        return x
    }
}
