/*
 * Sizes itself to the exact incoming spec sizes, then gives each visible child an EXACTLY spec
 * built from its fractions. onLayout reads back those measured sizes, so it depends on onMeasure
 * having run first. Children must carry Lp; any other params passed in become a full-bounds Lp.
 */
package com.melsavo.os

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

// Positions children by left/top/right/bottom FRACTIONS (0..1 of THIS parent). minH floors the
// resolved height (capped at the parent's height); each child is centred vertically on its
// t..b band and clamped inside the parent.
class FracLayout(c: Context) : ViewGroup(c) {
    class Lp(val l: Float, val t: Float, val r: Float, val b: Float,
             val minH: Int = 0) : ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)

    override fun generateDefaultLayoutParams() = Lp(0f, 0f, 1f, 1f)
    /**
     * Incoming params are ignored, not converted, so the child fills the whole parent.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams?) = Lp(0f, 0f, 1f, 1f)
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?) = p is Lp

    /**
     * Example: h=1000, t=0.2, b=0.4, minH=300 gives max(200, 300) = 300.
     */
    private fun heightOf(lp: Lp, h: Int) =
        max(((lp.b - lp.t) * h).toInt(), lp.minH).coerceAtMost(h)

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec); val h = MeasureSpec.getSize(hSpec)
        setMeasuredDimension(w, h)
        for (i in 0 until childCount) {
            val ch = getChildAt(i); if (ch.visibility == GONE) continue
            val lp = ch.layoutParams as Lp
            // A zero or negative fraction span still measures to 1 px.
            val cw = max(1, ((lp.r - lp.l) * w).toInt())
            ch.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(max(1, heightOf(lp, h)), MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l; val h = b - t
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL   // mirror left/right in RTL
        for (i in 0 until childCount) {
            val c = getChildAt(i); if (c.visibility == GONE) continue
            val lp = c.layoutParams as Lp
            val left = (lp.l * w).toInt(); val width = c.measuredWidth
            // With the example above, the band centre is 0.3*1000 = 300, so top = 300 - 150 = 150.
            val top = ((lp.t + lp.b) / 2f * h).toInt() - c.measuredHeight / 2
            val topC = top.coerceIn(0, max(0, h - c.measuredHeight))
            // Mirrors the offset from the right edge: w=1000, l=0.1, width=300 places the child at
            // 600..900.
            if (rtl) c.layout(w - left - width, topC, w - left, topC + c.measuredHeight)
            else c.layout(left, topC, left + width, topC + c.measuredHeight)
        }
    }
}
