/*
 * Shows a one-time full-screen splash overlay on a root FrameLayout: a logo, preferring the
 * "intro_logo_soft" drawable, with a LightTrail layer over it and a small text label in the
 * bottom-right corner. play builds and attaches the overlay. A layout listener reveals the logo
 * once it has a real size, and a pre-draw listener marks the first frame as drawn. tryFade then
 * waits until MIN_SHOW_MS has passed since attaching, fades the overlay out, and finish removes it
 * and calls onDone. The volatile played and showing flags are visible across threads, while local
 * flags keep each step from running twice.
 */
package com.melsavo.os

import android.animation.ObjectAnimator
import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

object Intro {
    /**
     * played is set at the start of play, so shouldPlay returns false for the rest of the process;
     * showing is true from attach until finish or detach.
     */
    @Volatile var played = false
    @Volatile var showing = false
    private const val MIN_SHOW_MS = 5000L
    private const val SPLIT = 0.635f

    /**
     * getIdentifier returns 0 when the "intro_logo" drawable is missing, so no logo means no
     * intro.
     */
    fun shouldPlay(ctx: Context): Boolean = !played && logoId(ctx) != 0

    private fun logoId(c: Context): Int =
            c.resources.getIdentifier("intro_logo", "drawable", c.packageName)

    fun play(ctx: Context, root: FrameLayout, onDone: () -> Unit = {}) {
        played = true
        val lite = UiPrefs.lite(ctx)
        val d = ctx.resources.displayMetrics.density
        val overlay = FrameLayout(ctx).apply {
            setBackgroundColor(0xFF0103CB.toInt())
            // Being clickable lets the overlay take touches so they don't reach the views beneath
            // it.
            isClickable = true
        }
        val softId = ctx.resources.getIdentifier("intro_logo_soft", "drawable", ctx.packageName)
        val logoRes = if (softId != 0) softId else logoId(ctx)
        val logo = ImageView(ctx).apply {
            setImageResource(logoRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        val logoDrawable = logo.drawable
        // The trail gets the logo's intrinsic size, or 0 for each side when the drawable is null.
        val trail = LightTrail(ctx, logoDrawable?.intrinsicWidth ?: 0, logoDrawable?.intrinsicHeight ?: 0)
        val stage = FrameLayout(ctx).apply {
            // The stage starts at half size and invisible and stays that way until the layout
            // listener reveals it.
            scaleX = 0.5f; scaleY = 0.5f; alpha = 0f
            addView(logo, FrameLayout.LayoutParams(-1, -1))
            if (!lite) addView(trail, FrameLayout.LayoutParams(-1, -1))
        }
        overlay.addView(stage, FrameLayout.LayoutParams(-1, -1))
        // Only scaleX is animated, from 0.5 to 0.506 and back every 1400 ms; the update listener
        // copies it to scaleY so the pulse stays uniform.
        val zoom = ObjectAnimator.ofFloat(stage, "scaleX", 0.5f, 0.506f).apply {
            duration = 1400
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { stage.scaleY = stage.scaleX }
        }
        var finished = false
        var fading = false
        var drawn = false
        var revealed = false
        val brand = TextView(ctx).apply {
            text = "Powered By Nova Labs"
            contentDescription = "Powered By Nova Labs"
            textSize = 8f
            setTextColor(0xFFFFFFFF.toInt())
            alpha = 0.85f
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            textDirection = View.TEXT_DIRECTION_LTR
            isSingleLine = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        overlay.addView(brand, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.RIGHT).apply {
            setMargins(0, 0, (16 * d).toInt(), (14 * d).toInt())
        })
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        showing = true
        overlay.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Detaching clears showing even if finish never runs.
            override fun onViewDetachedFromWindow(v: View) { showing = false }
        })
        val t0 = SystemClock.uptimeMillis()
        // The finished flag makes finish run once, so onDone fires a single time even when it is
        // called again.
        fun finish() {
            if (finished) return
            finished = true
            showing = false
            zoom.cancel(); trail.stop()
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            onDone()
        }
        // Fades out once the first frame is drawn and the minimum show time has passed.
        fun tryFade() {
            if (fading || !drawn) return
            // For example, if the first frame is drawn 300 ms after t0, wait is 4700 and tryFade
            // is posted again after that delay.
            val wait = MIN_SHOW_MS - (SystemClock.uptimeMillis() - t0)
            if (wait > 0) { overlay.postDelayed({ tryFade() }, wait); return }
            fading = true
            trail.stop()
            overlay.animate()
                .alpha(0f)
                .setDuration(350)
                .withEndAction { finish() }
                .start()
        }
        overlay.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val w = r - l
            val h = b - t
            // The reveal happens once, only after the overlay has a nonzero size and the logo has
            // positive intrinsic dimensions.
            if (revealed || w == 0 || h == 0) return@addOnLayoutChangeListener
            val dr = logo.drawable ?: return@addOnLayoutChangeListener
            val iw = dr.intrinsicWidth
            val ih = dr.intrinsicHeight
            if (iw <= 0 || ih <= 0) return@addOnLayoutChangeListener
            revealed = true
            // In lite mode the stage is shown at once, and zoom and trail never start.
            if (lite) { stage.alpha = 1f; return@addOnLayoutChangeListener }
            stage.animate().alpha(1f).setDuration(400).start()
            zoom.start(); trail.start()
        }
        overlay.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (drawn) return true
                // The listener removes itself after the first pre-draw, and posting defers drawn
                // until after that frame is handled.
                overlay.viewTreeObserver.removeOnPreDrawListener(this)
                overlay.post { drawn = true; tryFade() }
                return true
            }
        })
    }
}
