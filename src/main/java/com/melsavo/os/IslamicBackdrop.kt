package com.melsavo.os

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

// Decorative backdrop drawn on a Canvas: a faint lattice of 8-point star
// outlines, a mosque silhouette with twin minarets, and a crescent above the
// central dome. Nothing in it is clickable.
class IslamicBackdrop(ctx: Context) : View(ctx) {

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // Base: vertical dark gradient.
        p.style = Paint.Style.FILL
        p.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(0xFF061A2B.toInt(), 0xFF0B2E3F.toInt(), 0xFF14463F.toInt()), floatArrayOf(0f, .62f, 1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        // Soft warm glow in the upper right.
        p.shader = RadialGradient(w * .80f, h * .20f, h * .55f, 0x55FFE9B0, 0x00FFE9B0, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null

        // Faint repeating 8-point lattice pattern over the upper area.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f
        p.color = 0x1CFFD98A
        val cell = h / 6.5f
        val r = cell * .30f
        var py = cell / 2f
        while (py < h * .72f) {
            var px = cell / 2f
            while (px < w + cell) {
                c.save(); c.translate(px, py)
                // A square plus the same square turned 45 degrees.
                c.drawRect(-r, -r, r, r, p)
                c.rotate(45f)
                c.drawRect(-r, -r, r, r, p)
                c.restore()
                px += cell
            }
            py += cell
        }
        p.style = Paint.Style.FILL

        // Mosque silhouette + twin minarets + horizon band.
        p.color = 0xFF04161F.toInt()
        val by = h * .90f  // baseline
        val ms = h * .13f
        // Central dome (big).
        dome(c, w * .5f, by, ms)
        // Side domes.
        dome(c, w * .5f - ms * 1.65f, by, ms * .58f)
        dome(c, w * .5f + ms * 1.65f, by, ms * .58f)
        // Minarets.
        minaret(c, w * .5f - ms * 2.9f, by, h)
        minaret(c, w * .5f + ms * 2.9f, by, h)
        // Ground.
        c.drawRect(0f, by - 1f, w, h, p)
        // Plinth under the central dome.
        c.drawRect(w * .5f - ms * 1.0f, by - ms * .05f, w * .5f + ms * 1.0f, by, p)

        // Spire on top of the central dome, crowned by a crescent.
        val mcx = w * .5f; val top = by - ms
        p.color = Palette.SILVER
        c.drawRect(mcx - 2f, top - ms * .18f, mcx + 2f, top, p)
        val mr = ms * .10f; val mcy = top - ms * .30f
        drawCrescent(c, mcx, mcy, mr)

        // Silver bands on the minarets.
        p.color = Palette.silver(153)
        for (i in listOf(-1f, 1f)) {
            c.drawRect(mcx + i * ms * 2.9f - 3f, by - h * .22f, mcx + i * ms * 2.9f + 3f, by - h * .19f, p)
        }
    }

    private fun dome(c: Canvas, cx: Float, by: Float, r: Float) {
        val path = Path()
        path.moveTo(cx - r, by)
        path.arcTo(RectF(cx - r, by - r, cx + r, by + r), 180f, 180f)
        path.close(); c.drawPath(path, p)
    }

    private fun minaret(c: Canvas, x: Float, by: Float, h: Float) {
        val mw = h * .028f
        val top = by - h * .34f
        c.drawRect(x - mw, top, x + mw, by, p)             // shaft
        c.drawRect(x - mw * 1.6f, top + h * .05f, x + mw * 1.6f, top + h * .065f, p) // gallery
        // cone
        val path = Path()
        path.moveTo(x - mw * 1.2f, top); path.lineTo(x, top - h * .07f); path.lineTo(x + mw * 1.2f, top); path.close()
        c.drawPath(path, p)
    }

    private fun drawCrescent(c: Canvas, cx: Float, cy: Float, r: Float) {
        c.drawCircle(cx, cy, r, p)
        p.color = 0xFF0B2E3F.toInt()   // carve out with the background to leave the crescent
        c.drawCircle(cx + r * .45f, cy - r * .1f, r * .85f, p)
    }
}
