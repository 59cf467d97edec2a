package com.melsavo.os

import android.annotation.SuppressLint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/**
 * The gallery's row of app cells.
 *
 * Cells are square and sized from the available width. When a cell's content
 * does not fit, it is trimmed step by step:
 *
 *   0. logo, name, versions, description
 *   1. no logo
 *   2. tighter padding
 *   3. tightest padding
 *
 * Descriptions are then given back as many whole lines as the spare height allows.
 */
@SuppressLint("ViewConstructor")
class AppRow(
    private val activity: GalleryActivity,
    private val verTexts: HashMap<TextView, Pair<String, String>>,
) : LinearLayout(activity) {
    /**
     * Measures each cell at exactly the given width with unbounded height and returns the tallest
     * natural height.
     */
    private fun need(items: List<View>, side: Int): Int {
        var h = 0
        for (c in items) {
            c.measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
            h = max(h, c.measuredHeight)
        }
        return h
    }

    // Hides descriptions and applies the given trim level to every cell.
    private fun tier(items: List<View>, level: Int) {
        for (c in items) {
            c.findViewWithTag<View>("desc")?.visibility = View.GONE
            c.findViewWithTag<View>("icon")?.visibility = if (level >= 1) View.GONE else View.VISIBLE
            if (level >= 3) c.setPadding(activity.dp(6), activity.dp(3), activity.dp(6), activity.dp(3))
            else if (level >= 2) c.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
            else c.setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(10))
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val usable = MeasureSpec.getSize(widthSpec)
        val gap = if (usable < activity.dp(900)) activity.dp(8) else activity.dp(16)
        // Cell side: an equal share of the width, between 60dp and 240dp.
        val width = min(activity.dp(240),
            (usable - paddingLeft - paddingRight - gap * childCount) / max(1, childCount)
        ).coerceAtLeast(activity.dp(60))
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            val lp = c.layoutParams as LayoutParams
            // Reassigning layoutParams requests a new layout, so this happens only when a value
            // changed, which avoids a measure loop.
            if (lp.width != width || lp.height != width || lp.leftMargin != gap / 2) {
                lp.width = width
                lp.height = width
                lp.setMargins(gap / 2, 0, gap / 2, 0)
                c.layoutParams = lp
            }
        }
        val items = (0 until childCount).map { getChildAt(it) }
        // Narrow cells use the short version labels.
        val roomy = width >= activity.dp(170)
        for ((tv, both) in verTexts) {
            val s = if (roomy) both.first else both.second
            if (tv.text.toString() != s) tv.text = s
        }
        // Starts again from level 0 on every measure, so a wider row brings the logo back.
        tier(items, 0)
        var have = need(items, width)
        // Trim until the tallest cell fits, at most three steps.
        var level = 0
        // Stops after level 3 even if the tallest cell still does not fit.
        while (have > width && level < 3) {
            level++
            tier(items, level)
            have = need(items, width)
        }
        val spare = width - have
        for (c in items) {
            val d = c.findViewWithTag<View>("desc") as? TextView ?: continue
            // Spare height less an 8dp margin, in whole lines, at most 3. With 60px spare, 8px
            // margin and 16px lines, 52 / 16 gives 3. A negative spare gives no lines, so the
            // description stays hidden.
            val n = (((spare - activity.dp(8)) / max(1, d.lineHeight)).coerceAtMost(3))
            if (n >= 1 && d.text.isNotEmpty()) {
                d.maxLines = n
                d.visibility = View.VISIBLE
            }
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
