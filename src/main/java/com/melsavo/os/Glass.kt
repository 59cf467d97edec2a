package com.melsavo.os

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import kotlin.math.max

// One shared blurred backdrop built from the root's background, painted under a Panel per
// card with a tint and an optional edge on top. With blur off or not built, Panels draw
// only the tint and edge.
class Glass(private val density: Float, private val off: () -> Boolean = { false }) {
    private var rootW = 0; private var rootH = 0
    lateinit var root: View
    var blur: Bitmap? = null
        private set
    private val hosts = ArrayList<View>()

    // Rebuilds the blurred backdrop from r's background and redraws every Panel host.
    // When off, the blur is dropped; Panels keep drawing their tint and edge.
    fun rebuild(r: View) {
        root = r
        if (off()) {
            blur = null
            for (v in hosts) v.invalidate()
            return
        }
        // An unmeasured root returns early, keeping the previous blur and not redrawing the hosts.
        if (r.width <= 0 || r.height <= 0) return
        try {
            // Build the backdrop at 1/8 of the root's size.
            val w = max(1, r.width / 8); val h = max(1, r.height / 8)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            // The drawable is a mutated copy, so setBounds leaves the root's own background alone.
            // With no background or no constant state, this returns and the previous blur is kept.
            val bg = r.background?.constantState?.newDrawable()?.mutate() ?: return
            bg.setBounds(0, 0, w, h); bg.draw(c)
            val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
            // Radius 3 at 1/8 scale is about 24 px at full size.
            bmp.setPixels(BoxBlur.blur(px, w, h, 3), 0, w, 0, 0, w, h)
            blur = bmp
            // Panels scale window positions by the size recorded at build time.
            rootW = r.width; rootH = r.height
        } catch (e: Throwable) { blur = null }
        for (v in hosts) v.invalidate()
    }

    // A card background: the matching slice of the backdrop clipped to a rounded rect, then
    // the tint and an optional edge stroke.
    inner class Panel(
        private val host: View,
        private val radiusDp: Int,
        private val tint: Int,
        private val edge: Int = 0x33FFFFFF
    ) : Drawable() {
        init { hosts.add(host) }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val img = Paint(Paint.FILTER_BITMAP_FLAG)
        override fun draw(c: Canvas) {
            val b = bounds
            val rad = radiusDp * density
            val r = RectF(b)
            val bmp = blur
            // rootW is set only after a successful build, and a host that is not laid out skips
            // the backdrop.
            if (bmp != null && rootW > 0 && host.width > 0) {
                // Map this card's window position into the backdrop bitmap's scale.
                val loc = IntArray(2); val rootLoc = IntArray(2)
                host.getLocationInWindow(loc); root.getLocationInWindow(rootLoc)
                // A 240 px backdrop for a 1920 px root gives a scale of 0.125, so a card at x 960
                // samples from x 120.
                val sx = bmp.width.toFloat() / rootW; val sy = bmp.height.toFloat() / rootH
                val l = (loc[0] - rootLoc[0]) * sx; val t = (loc[1] - rootLoc[1]) * sy
                // The coercion keeps the source inside the bitmap, so a card partly off the root
                // samples its edge pixels.
                val src = android.graphics.Rect(
                    l.toInt().coerceIn(0, bmp.width - 1),
                    t.toInt().coerceIn(0, bmp.height - 1),
                    (l + b.width() * sx).toInt().coerceIn(1, bmp.width),
                    (t + b.height() * sy).toInt().coerceIn(1, bmp.height))
                if (src.width() > 0 && src.height() > 0) {
                    val path = Path().apply { addRoundRect(r, rad, rad, Path.Direction.CW) }
                    c.save(); c.clipPath(path)
                    c.drawBitmap(bmp, src, b, img)
                    c.restore()
                }
            }
            fill.color = tint; c.drawRoundRect(r, rad, rad, fill)
            if (edge != 0) {
                line.color = edge; line.strokeWidth = max(1f, density)
                // Insetting by half the stroke keeps the stroke inside the bounds; density 2 gives
                // a 2 px stroke with a 1 px inset.
                val i = line.strokeWidth / 2
                c.drawRoundRect(RectF(b.left + i, b.top + i, b.right - i, b.bottom - i),
                    rad, rad, line)
            }
        }
        /**
         * Alpha and colour filter are ignored; the result is reported as TRANSLUCENT.
         */
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(f: android.graphics.ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }
}
