package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

/**
 * Fills the view with R.drawable.inputs_bg, center-cropped, over a dark blue fill.
 */
class InputsBackdrop(ctx: Context) : View(ctx) {
    /**
     * A failed decode leaves bmp null, and onDraw then paints only the fill.
     */
    private val bmp: Bitmap? = runCatching { BitmapFactory.decodeResource(resources, R.drawable.inputs_bg) }.getOrNull()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    override fun onDraw(c: Canvas) {
        val w = width; val h = height
        // Nothing is drawn before layout gives the view a size.
        if (w <= 0 || h <= 0) return
        c.drawColor(Color.rgb(3, 9, 28))                                                  // deep-blue fill, also shown when the image could not be decoded
        val bm = bmp ?: return
        // center-crop fill: scale to cover, then take the centre window of the source
        val s = maxOf(w / bm.width.toFloat(), h / bm.height.toFloat())
        val sw = (w / s); val sh = (h / s)
        // The clamps keep the source rect inside the bitmap despite rounding.
        val left = ((bm.width - sw) / 2f).toInt().coerceAtLeast(0)
        val top = ((bm.height - sh) / 2f).toInt().coerceAtLeast(0)
        c.drawBitmap(bm, Rect(left, top, (sw.toInt() + left).coerceAtMost(bm.width), (sh.toInt() + top).coerceAtMost(bm.height)),
            Rect(0, 0, w, h), paint)
    }
}
