/*
 * Decodes the bundled image once, when the drawable is constructed. Each draw fills the bounds
 * with a dark base color and then copies a centered crop of the bitmap onto them. If decoding
 * threw, only the base color is drawn.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/** Draws the background image scaled to cover the bounds, cropped around its center. */
class CoverBackground(ctx: Context) : Drawable() {
    private val bmp: Bitmap? = try {
        BitmapFactory.decodeResource(ctx.resources, R.drawable.inputs_bg)
    } catch (e: Throwable) { null }
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    override fun draw(c: Canvas) {
        val w = bounds.width()
        val h = bounds.height()
        if (w <= 0 || h <= 0) return
        c.drawColor(Color.rgb(3, 9, 28))
        val b = bmp ?: return
        // The larger ratio makes the image cover both sides. For example, 1920x1080 bounds over a
        // 1000x1000 image give s=1.92, a 1000x562 source crop, left 0 and top 219.
        val s = maxOf(w / b.width.toFloat(), h / b.height.toFloat())
        val sw = (w / s).toInt().coerceAtMost(b.width)
        val sh = (h / s).toInt().coerceAtMost(b.height)
        val left = ((b.width - sw) / 2).coerceAtLeast(0)
        val top = ((b.height - sh) / 2).coerceAtLeast(0)
        c.drawBitmap(b, Rect(left, top, left + sw, top + sh), bounds, paint)
    }

    override fun setAlpha(a: Int) { paint.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { paint.colorFilter = f }
    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
