package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

import kotlin.math.max

/** Shows one match: both team logos (or initials in a circle), the two names, the kickoff time or a status,
 *  the day, and optional title and source lines, laid out per [MatchGeometry]. With no match it shows a single
 *  line of text instead. Sample mode draws a warning so a preview is never mistaken for real data. */
class MatchesView(ctx: Context) : View(ctx) {

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0x99FFFFFF.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x44FFFFFF }
    /**
     * One paint serves all text. Size, alpha and colour change per draw, so each draw restores
     * alpha and colour after itself.
     */
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(8f, 0f, 1f, 0xCC000000.toInt())
    }

    private var match: MatchInfo? = null
    private var timeText = ""
    private var dayText = ""
    private var statusText = ""
    private var titleText = ""   // drawn at the top; "" hides it
    private var attrText = ""    // the small source line at the bottom; "" hides it
    private var emptyText = ""
    /** Clears the match and shows [text] alone; [desc] becomes the content description. */
    fun showNone(text: String, desc: String = text) {
        // timeText and dayText are left as they are; onDraw ignores them while match is null.
        match = null; statusText = ""; attrText = ""; titleText = ""; emptyText = text
        contentDescription = desc
        invalidate()
    }
    /** [time] = the kickoff time, [day] = the kickoff day. [status], when non-empty, replaces [time] in the big
     *  centre line. [attr] is the small source line, [title] the line at the top; empty hides either. */
    fun showMatch(
        m: MatchInfo,
        time: String,
        day: String,
        status: String = "",
        attr: String = "",
        title: String = "",
    ) {
        match = m; titleText = title; timeText = time; dayText = day; statusText = status; attrText = compactAttr(attr)
        // The description keeps the full attribution, not the compacted label, e.g. "Home - Away,
        // Sat 18:00" with no status or attribution.
        contentDescription = "${m.home} - ${m.away}, $day ${status.ifEmpty { time }}" + if (attr.isNotEmpty()) ". $attr" else ""
        invalidate()
    }
    /** Collapses any attribution mentioning football-data.org to that short label; others pass unchanged. */
    private fun compactAttr(a: String): String =
        if (a.contains("football-data.org", ignoreCase = true)) "football-data.org" else a

    private fun fit(p: Paint, s: String, maxW: Float, maxSize: Float) {
        var sz = maxSize
        p.textSize = sz
        // Steps down 1px at a time with an 8px floor. Text still too wide at 8px is drawn
        // overflowing.
        while (sz > 8f && p.measureText(s) > maxW) { sz -= 1f; p.textSize = sz }
    }

    /** Shrinks the text size from [maxSize] until [s] fits [maxW] or [minSize] is reached. */
    private fun fitText(p: Paint, s: String, maxW: Float, maxSize: Float, minSize: Float) {
        var sz = maxSize
        p.textSize = sz
        // May stop at minSize while still too wide. The caller checks and truncates.
        while (sz > minSize && p.measureText(s) > maxW) {
            sz -= 1f; p.textSize = sz
        }
    }

    /** Draws one team name wrapped in FSI…PDI so it lays out in its own direction. Shrinks to the minimum size,
     *  and only if still too wide truncates with an ellipsis, closing the isolate again after it. */
    private fun nameLine(
        c: Canvas,
        name: String,
        cx: Float,
        maxW: Float,
        baseline: Float,
        h: Float,
    ) {
        // U+2068 and U+2069 are the first-strong isolate and its closing pop. The widths below are
        // measured with them included.
        val wrapped = "\u2068${name.trim()}\u2069"
        fitText(tp, wrapped, maxW, h * 0.16f, h * 0.14f)
        if (tp.measureText(wrapped) > maxW) {
            // breakText counts from the opening isolate and leaves room for the ellipsis. max
            // keeps the end index non-negative.
            val inner = wrapped.substring(0, max(0, tp.breakText(wrapped, true, maxW - tp.measureText("…"), null)))
            c.drawText(inner.trimEnd() + "…\u2069", cx, baseline, tp)
        } else c.drawText(wrapped, cx, baseline, tp)
    }

    private fun team(c: Canvas, cx: Float, cy: Float, r: Float, name: String, logo: Bitmap?) {
        if (logo != null) {
            // The logo is scaled into the circle's bounding square and clipped round. save/restore
            // limits the clip to this draw.
            val path = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
            c.save(); c.clipPath(path)
            c.drawBitmap(logo, null, RectF(cx - r, cy - r, cx + r, cy + r), null)
            c.restore()
        } else {
            c.drawCircle(cx, cy, r, fill)
            fit(tp, name.take(1).uppercase(), r * 1.2f, r * 1.1f)
            // Lowering the baseline by 0.35 of the text size roughly centres the letter in the
            // circle. An empty name draws no letter.
            c.drawText(name.take(1).uppercase(), cx, cy + tp.textSize * 0.35f, tp)
        }
        // Ring width is 6% of the radius, at least 1px. For example, r = 50 gives 3px.
        ring.strokeWidth = max(1f, r * 0.06f)
        c.drawCircle(cx, cy, r, ring)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val m = match
        if (m == null) {
            fit(tp, emptyText, w * 0.92f, h * 0.28f)
            c.drawText(emptyText, w / 2f, h / 2f + tp.textSize * 0.35f, tp)
            return
        }
        // Shared geometry (MatchGeometry): logo circles left and right, the text column between them.
        val g = MatchGeometry.compute(w, h)
        team(c, g.leftCx, g.cy, g.r, m.home, m.homeLogo)
        team(c, g.rightCx, g.cy, g.r, m.away, m.awayLogo)

        val cx = (g.midLeft + g.midRight) / 2f
        val mw = g.midRight - g.midLeft
        // Names sit at 31% and 50% of the height, the big line at 72% and the day at 85%.
        nameLine(c, m.home, cx, mw, h * 0.31f, h)
        nameLine(c, m.away, cx, mw, h * 0.50f, h)
        // The big centre line: the status takes the time's exact place; otherwise the kickoff time.
        val big = if (statusText.isNotEmpty()) statusText else timeText
        fit(tp, big, mw, h * 0.17f)
        c.drawText(big, cx, h * 0.72f, tp)
        fit(tp, dayText, mw, h * 0.11f)
        tp.alpha = 200; c.drawText(dayText, cx, h * 0.85f, tp); tp.alpha = 255
        if (titleText.isNotEmpty()) {
            fit(tp, titleText, w * 0.9f, h * 0.1f)
            // The title centres on the whole width, not on the text column.
            tp.alpha = 200; c.drawText(titleText, w / 2f, h * 0.1f, tp); tp.alpha = 255
        }
        // Source line at the bottom, kept small + low-alpha.
        if (attrText.isNotEmpty()) {
            fit(tp, attrText, w * 0.9f, h * 0.1f)
            tp.alpha = 230; c.drawText(attrText, w / 2f, h * 0.985f, tp); tp.alpha = 255
        }
        // Sample mode is loud: a forgotten preview must stand out.
        if (m.sample) {
            // Colour is set after fitting and reset to white, since tp is reused on the next draw.
            fit(tp, "SAMPLE LAYOUT", w * 0.5f, h * 0.07f); tp.color = 0xFFFFC857.toInt()
            c.drawText("SAMPLE LAYOUT", cx, h * 0.07f, tp); tp.color = Color.WHITE
        }
    }
}
