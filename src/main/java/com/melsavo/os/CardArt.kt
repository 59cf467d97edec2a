/*
 * Turns an image resource into a drawable with rounded corners that fills its bounds. drawable
 * checks the Lite setting, then fetches the bitmap from the cache or decodes it as RGB_565. It
 * wraps the bitmap in Rounded, which recomputes the shader's scale and offset on every draw, so
 * the picture follows bounds changes.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import java.lang.ref.SoftReference
import kotlin.math.max

// Full-bleed card picture, cover-cropped with rounded corners. Decoded bitmaps are cached behind
// soft references (dropped under memory pressure, re-decoded on demand). Skipped entirely on
// Lite so the plain fill shows instead.
object CardArt {
    private val cache = HashMap<Int, SoftReference<Bitmap>>()

    private fun bitmap(ctx: Context, res: Int): Bitmap? {
        cache[res]?.get()?.let { return it }
        // If decoding throws or yields null, the method returns null and caches nothing.
        return runCatching {
            val o = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
            BitmapFactory.decodeResource(ctx.resources, res, o)
        }.getOrNull()?.also { cache[res] = SoftReference(it) }
    }

    // res → rounded, cover-cropped drawable; null on Lite or if the bitmap can't be decoded.
    fun drawable(ctx: Context, res: Int, radiusDp: Int): Drawable? {
        if (UiPrefs.lite(ctx)) return null
        val bm = bitmap(ctx, res) ?: return null
        // The radius is converted from dp to pixels, so 12dp at density 2 gives 24px.
        return Rounded(bm, radiusDp * ctx.resources.displayMetrics.density)
    }

    private class Rounded(val bm: Bitmap, val r: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val shader = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        override fun draw(c: Canvas) {
            val b = bounds
            val w = b.width(); val h = b.height()
            if (w <= 0 || h <= 0) return
            // Taking the larger scale makes the bitmap cover both dimensions. For bounds of
            // 400×200 and a 100×100 bitmap, s=4, so the image is 400×400 and is shifted up by 100
            // to centre the crop.
            val s = max(w.toFloat() / bm.width, h.toFloat() / bm.height)
            val m = Matrix().apply {
                setScale(s, s)
                postTranslate(b.left + (w - bm.width * s) / 2f, b.top + (h - bm.height * s) / 2f)
            }
            shader.setLocalMatrix(m)
            p.shader = shader
            // The shader paints only inside the rounded rectangle, which is what clips the
            // picture's corners.
            c.drawRoundRect(RectF(b), r, r, p)
        }
        override fun setAlpha(a: Int) { p.alpha = a }
        override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
