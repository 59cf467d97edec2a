package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import java.lang.ref.SoftReference
import kotlin.math.min

// Picture per card: live TV, YouTube, Netflix, prayer and media.
object CardPics {
    // Height-to-width ratio of the card artwork.
    const val HEIGHT_PER_WIDTH = 0.4052478f

    // callback role → its picture, or 0 if the role has none.
    fun forRole(role: String): Int = when (role) {
        "live" -> R.drawable.card_art_iptv
        "prayer" -> R.drawable.card_art_prayer
        "media" -> R.drawable.card_art_media
        else -> 0
    }

    // stock app cards: package id → its banner, or 0.
    fun forApp(pkg: String): Int = when (pkg) {
        YOUTUBE_TV -> R.drawable.card_art_youtube
        NETFLIX_TV -> R.drawable.card_art_netflix
        else -> 0
    }

    const val YOUTUBE_TV = "com.google.android.youtube.tv"
    const val NETFLIX_TV = "com.netflix.ninja"

    /**
     * Decoded at the default config, so alpha is kept here.
     */
    private val cache = HashMap<Int, SoftReference<Bitmap>>()
    private fun bitmap(ctx: Context, res: Int): Bitmap? {
        cache[res]?.get()?.let { return it }
        return runCatching { BitmapFactory.decodeResource(ctx.resources, res) }
            .getOrNull()?.also { cache[res] = SoftReference(it) }
    }

    // res → state-aware `fitCenter` drawable (NOT cover-cropping): the picture is shown in full,
    // letterboxed — no cropping, no stretching. When focused a bright ring is drawn around it.
    // Returns null for res == 0 or if the bitmap can't be decoded.
    fun background(ctx: Context, res: Int): Drawable? {
        // 0 is what forRole and forApp return for "no picture".
        if (res == 0) return null
        val bm = bitmap(ctx, res) ?: return null
        // 3 dp ring width, in pixels.
        val ring = ctx.resources.displayMetrics.density * 3f
        return StateListDrawable().apply {
            // StateListDrawable takes the first matching entry, so the focused state must come
            // before the empty catch-all. Both entries share one bitmap.
            addState(intArrayOf(android.R.attr.state_focused), Art(bm, ring))
            addState(intArrayOf(), Art(bm, 0f))
        }
    }

    private class Art(val bm: Bitmap, val ring: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
        }
        override fun draw(c: Canvas) {
            val b = bounds
            val w = b.width(); val h = b.height()
            if (w <= 0 || h <= 0) return
            // Fit scale takes the smaller ratio so the whole bitmap shows. Example: 300x100 bounds
            // and a 100x100 bitmap give s=1, drawn 100x100 with 100 px bars on each side.
            val s = min(w.toFloat() / bm.width, h.toFloat() / bm.height)
            val dw = bm.width * s; val dh = bm.height * s
            val left = b.left + (w - dw) / 2f; val top = b.top + (h - dh) / 2f
            val dst = RectF(left, top, left + dw, top + dh)
            c.drawBitmap(bm, null, dst, p)
            if (ring > 0f) {
                rp.strokeWidth = ring
                // Ring corner radius is 20% of the drawn height.
                val r = dh * 0.2f
                // inset by half the stroke so the ring sits just inside the image edge
                c.drawRoundRect(RectF(dst.left + ring / 2f, dst.top + ring / 2f,
                    dst.right - ring / 2f, dst.bottom - ring / 2f), r, r, rp)
            }
        }
        override fun setAlpha(a: Int) { p.alpha = a }
        override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
        /**
         * TRANSLUCENT because the letterbox bars are left undrawn.
         */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
