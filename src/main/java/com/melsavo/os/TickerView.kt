/*
 * Renders a list of alert messages as one pill-shaped row: a colored kind chip, then a clipped
 * track whose text either scrolls without end or, when the animator duration scale is zero, is
 * split into pages shown one at a time. sync() is the entry point. It takes the key, line,
 * direction and top kind from TickerPlan, restyles the row, and then calls startMotion() once the
 * clip has a width. The marquee and the page timer both drive the same text view's width, content
 * and translation, so stopAll() runs before every restart. The window attach and visibility
 * callbacks restart or halt motion from this same state.
 */
package com.melsavo.os

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.ceil

/**
 * One-row ticker: kind chip · scrolling text track, or paged static text
 * when animations are turned off.
 *
 *  • Layout work happens only when the message key changes (shownKey gate).
 *  • stopAll() cancels the animation and page timer on hide/detach paths.
 *  • The ticker never takes focus.
 */
class TickerView(ctx: Context) : LinearLayout(ctx) {

    private fun dp(v: Float) = v * resources.displayMetrics.density

    private var colorsShown: Pair<Int, Int>? = null
    /**
     * A null pair restores the AlertStyle defaults. An equal pair returns early, so repeated calls
     * leave the views untouched.
     */
    fun setColors(c: Pair<Int, Int>?) {
        if (c === colorsShown || c == colorsShown) return
        colorsShown = c
        text.setTextColor(c?.first ?: AlertStyle.DEFAULT_TEXT)
        (background as GradientDrawable).setColor(c?.second ?: AlertStyle.DEFAULT_BG)
    }

    private val chip = TextView(ctx).apply {
        setTextColor(0xFFFFFFFF.toInt()); setTypeface(null, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); gravity = Gravity.CENTER
        isSingleLine = true; setPadding(dp(10f).toInt(), dp(1f).toInt(), dp(10f).toInt(), dp(1f).toInt())
    }

    private val clip = FrameLayout(ctx).apply {
        clipChildren = true; clipToPadding = true
        layoutDirection = View.LAYOUT_DIRECTION_LTR // pixel math must not mirror
    }
    val text = TextView(ctx).apply {
        setTextColor(AlertStyle.DEFAULT_TEXT); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // No ellipsizing and a single line keep the whole string in one run, so the measured width
        // matches what scrolls past.
        isSingleLine = true; ellipsize = null; includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL
    }

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        isFocusable = false; isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        setPaddingRelative(dp(8f).toInt(), dp(2f).toInt(), dp(8f).toInt(), dp(2f).toInt())
        visibility = View.GONE

        addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = dp(10f).toInt() })
        // The text starts at WRAP_CONTENT, and setTextWidth() later gives it an explicit width
        // that may be far wider than the clip. The clip hides the overflow.
        clip.addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(clip, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        background = GradientDrawable().apply {
            cornerRadius = dp(18f); setColor(AlertStyle.DEFAULT_BG)
            setStroke(dp(1.5f).toInt(), 0xFF2F80ED.toInt())
        }
    }

    private var shownKey = ""
    private var kindShown = ""
    private var fullLine = ""
    private var rtlText = false
    private var anim: ValueAnimator? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pages: List<String> = emptyList()
    private var pageIx = 0

    fun sync(msgs: List<AlertMsg>) {
        if (msgs.isEmpty()) {
            // Clearing shownKey forces a full relayout when the same messages arrive again after
            // the ticker was hidden.
            if (visibility != GONE) { stopAll(); visibility = GONE; shownKey = ""; kindShown = ""; contentDescription = null }
            return
        }
        val k = TickerPlan.key(msgs)
        if (k == shownKey && visibility == VISIBLE) return
        shownKey = k
        fullLine = TickerPlan.line(msgs)
        rtlText = TickerPlan.rtl(fullLine)
        styleFor(TickerPlan.topKind(msgs))
        contentDescription = "${chipText(TickerPlan.topKind(msgs))}: $fullLine"
        layoutDirection = if (Lang.ar) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        text.textDirection = if (rtlText) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        visibility = VISIBLE
        sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        stopAll()
        // Before the first layout pass the clip width is still 0, so starting motion waits for a
        // posted callback.
        if (clip.width > 0) startMotion() else clip.post { startMotion() }
    }

    private fun styleFor(kind: String) {
        // The chip and border are rebuilt only when the top kind changes.
        if (kind == kindShown) return
        kindShown = kind
        val accent = chipColor(kind)
        chip.text = chipText(kind)
        chip.setTextColor(if (kind == "update") 0xFF1A1200.toInt() else 0xFFFFFFFF.toInt())
        chip.background = GradientDrawable().apply { cornerRadius = dp(14f); setColor(accent) }
        (background as GradientDrawable).setStroke(dp(1.5f).toInt(), accent)
    }

    private fun stopAll() {
        anim?.cancel(); anim = null
        mainHandler.removeCallbacks(flip)
    }

    override fun onDetachedFromWindow() { stopAll(); super.onDetachedFromWindow() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching stopped all motion, so a visible ticker with content restarts once it is
        // reattached.
        if (visibility == VISIBLE && shownKey.isNotEmpty()) { stopAll(); clip.post { startMotion() } }
    }
    override fun onWindowVisibilityChanged(vis: Int) {
        super.onWindowVisibilityChanged(vis)
        if (vis == View.VISIBLE) {
            // Hiding the window pauses and drops the animator. Leaving anim null is what lets this
            // branch restart motion when the window shows again.
            if (visibility == VISIBLE && shownKey.isNotEmpty() && anim == null && !animationsOff(context)) clip.post { startMotion() }
        } else { anim?.pause(); anim = null }
    }

    private fun textWidth(s: String): Float = text.paint.measureText(s)

    private fun startMotion() {
        val clipW = clip.width.toFloat()
        if (clipW <= 0f || fullLine.isEmpty()) return
        stopAll()
        // A 4 px slack is added to each measured width, and the same slack is used in the fit test
        // below.
        val wText = textWidth(fullLine) + 4f
        if (animationsOff(context)) {
            // A line that fits is pinned to its start edge. In RTL text with clipW 300 and wText
            // 200, it is placed at x = 100.
            if (wText <= clipW) { place(if (rtlText) clipW - wText else 0f, fullLine); return }
            pages = TickerPlan.pages(fullLine) { t -> textWidth(t) + 4f <= clipW } // only needed without motion
            pageIx = 0; showPage()
            return
        }

        text.text = fullLine
        setTextWidth(wText.toInt() + 8)
        val sep = textWidth(TickerPlan.SEP)
        val oneCycle = textWidth(fullLine) + sep
        // Enough copies are made that shifting by one cycle never shows a gap. With clipW 300, sep
        // 20 and oneCycle 180: ceil(320/180)+1 = 3 copies, fullW = 520, and after a 180 shift the
        // visible span 180..480 is still inside the text.
        val count = ceil((clipW + sep) / oneCycle).toInt() + 1
        text.text = (1..count).joinToString(TickerPlan.SEP) { fullLine }
        val fullW = oneCycle * count - sep
        setTextWidth(fullW.toInt() + 8)
        // LTR text moves left from 0 to -oneCycle, and RTL text moves right from -oneCycle to 0.
        // The copies are identical, so RESTART jumps back with no visible seam.
        val from = if (rtlText) -oneCycle else 0f
        val to = if (rtlText) 0f else -oneCycle
        text.translationX = from
        // The duration is one cycle in px divided by 60 dp/s times the density. For example, 360
        // px at density 2 takes 3 s, or 3000 ms, and the result is never below 1000 ms.
        val ms = (oneCycle / (SPEED_DP_S * resources.displayMetrics.density) * 1000f).toLong().coerceAtLeast(1000L)
        anim = ValueAnimator.ofFloat(from, to).apply {
            duration = ms; interpolator = LinearInterpolator(); repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.RESTART
            addUpdateListener { text.translationX = it.animatedValue as Float }
            start()
        }
    }

    private fun setTextWidth(px: Int) {
        (text.layoutParams as FrameLayout.LayoutParams).also { if (it.width != px) { it.width = px; text.layoutParams = it } }
    }

    /** Absolute placement: params then text then offset, one pass. */
    private fun place(x: Float, s: String) {
        // The width returns to WRAP_CONTENT because a marquee run may have left a wide fixed
        // width.
        setTextWidth(FrameLayout.LayoutParams.WRAP_CONTENT); text.text = s; text.translationX = x
    }

    // ── Paged static display (animations off): one page per fixed interval ──
    private val flip = Runnable { nextPage() }
    private fun showPage() {
        if (pages.isEmpty()) return
        val clipW = clip.width.toFloat()
        // The modulo keeps the index inside the list when pages shrink between calls.
        val cur = pages[pageIx % pages.size]
        val wCur = textWidth(cur) + 4f
        place(if (rtlText) clipW - wCur else 0f, cur)
        // A single page stays put, and no timer is scheduled for it.
        if (pages.size > 1) mainHandler.postDelayed(flip, PAGE_MS)
    }
    /**
     * Advances cyclically, so after the last page the display returns to page 0.
     */
    private fun nextPage() { pageIx = (pageIx + 1) % pages.size; showPage() }

    companion object {
        const val SPEED_DP_S = 60f // dp/s
        const val PAGE_MS = 6000L

        /**
         * Any kind other than alert or update gets the default accent.
         */
        fun chipColor(kind: String) = when (kind) {
            "alert" -> 0xFFFF4D4D.toInt()
            "update" -> 0xFFF2C96A.toInt()
            else -> 0xFF4AA8FF.toInt()
        }
        /**
         * Any unrecognized kind gets the third label, in both the Arabic and English branches.
         */
        fun chipText(kind: String) =
            if (Lang.ar) when (kind) { "alert" -> "تنبيه"; "update" -> "تحديث"; else -> "إعلان" }
            else when (kind) { "alert" -> "Alert"; "update" -> "Update"; else -> "Notice" }

        /**
         * Only a scale of exactly 0 counts as off. A missing setting defaults to 1, and any
         * exception is treated as animations on.
         */
        fun animationsOff(c: Context): Boolean = try {
            Settings.Global.getFloat(c.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (e: Exception) { false }
    }
}
