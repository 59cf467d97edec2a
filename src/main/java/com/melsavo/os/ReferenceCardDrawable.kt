package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Card for the reference screens: a resource bitmap clipped to a rounded rect, with a
 * border and an extra white outline when focused.
 */
class ReferenceCardDrawable(ctx: Context, res: Int, private val focused: Boolean) :
    Drawable() {

    // Null when the resource cannot be decoded; a plain fill is drawn instead.
    private val bmp: Bitmap? = try {
        // RGB_565 uses half the memory of ARGB_8888 but has no alpha.
        BitmapFactory.decodeResource(ctx.resources, res,
            BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 })
    } catch (t: Throwable) {
        null
    }
    private val density = ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Empty bounds draw nothing, and destRect never sees h = 0.
        if (w <= 0f || h <= 0f) return

        // For example, h = 200 gives a radius of 44.
        val r = radius(h)
        val path = Path().apply {
            addRoundRect(RectF(0f, 0f, w, h), r, r, Path.Direction.CW)
        }

        canvas.save()
        // Translating lets the path and rects use coordinates starting at 0.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // The inner save limits the clip to the bitmap; the borders drawn after restore are not
        // clipped.
        canvas.save()
        canvas.clipPath(path)
        val b = bmp
        if (b != null) {
            // Scaled to cover the card unless the aspect ratios are already close.
            val (l, t, rr, bb) = destRect(b.width.toFloat(), b.height.toFloat(), w, h)
            canvas.drawBitmap(b, null, RectF(l, t, rr, bb), paint)
        } else {
            // The colour is set with the paint's alpha, so setAlpha still reaches the fill.
            paint.color = (paint.alpha shl 24) or 0x1B2A4A
            canvas.drawRect(0f, 0f, w, h, paint)
        }
        canvas.restore()
        line.strokeWidth = 2f * density
        line.color = 0xCC5A8FE8.toInt()
        // Inset by half the stroke so the whole stroke lies inside the bounds.
        val m = line.strokeWidth / 2f
        canvas.drawRoundRect(RectF(m, m, w - m, h - m), r, r, line)

        if (focused) {
            line.strokeWidth = 3f * density
            line.color = 0xFFFFFFFF.toInt()
            val fm = line.strokeWidth / 2f
            canvas.drawRoundRect(RectF(fm, fm, w - fm, h - fm), r, r, line)
        }
        canvas.restore()
    }

    /**
     * Alpha and the colour filter reach only the fill and bitmap, not the borders.
     */
    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    companion object {
        // Destination rect (left, top, right, bottom) for a bw×bh bitmap in a w×h card.
        // Close aspect ratios fill the card as-is; otherwise the bitmap is scaled to cover,
        // aligned to the right edge and centred vertically.
        fun destRect(bw: Float, bh: Float, w: Float, h: Float): FloatArray {
            // Card aspect over bitmap aspect, e.g. a 400×300 card and a 1600×900 bitmap give
            // 1.333/1.778 = 0.75, so s = max(0.25, 0.333) = 0.333, width 533 and left = -133,
            // cropping on the left.
            val ratio = (w / h) / (bw / bh)
            // Inside this range the bitmap is stretched to the card, distorting it slightly.
            if (ratio in 0.85f..1.18f) {
                return floatArrayOf(0f, 0f, w, h)
            }
            val s = maxOf(w / bw, h / bh)
            val dh = bh * s
            return floatArrayOf(w - bw * s, (h - dh) / 2f, w, (h + dh) / 2f)
        }

        // Corner radius as a fixed fraction of the card height.
        fun radius(h: Float) = h * 0.22f
    }
}
