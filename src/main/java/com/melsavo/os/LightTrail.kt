/*
 * Draws a glow that loops along a figure-eight. A repeating animator drives a 0..1 progress value,
 * and each frame onDraw maps it through pointAt into view coordinates to paint sixteen fading tail
 * dots and then a white head. The path is given in fractions of the content size and fit-centered
 * in the view. Detaching from the window cancels the animator.
 */
package com.melsavo.os

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Light trail running along a looping figure-eight path over a content area of
 * the given size. Drawn as a handful of screen-blended radial gradient dots
 * with a bright head.
 */
internal class LightTrail(ctx: Context, private val contentWidth: Int, private val contentHeight: Int)
    : View(ctx)
{
    private var progress = 0f
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)
    }

    /**
     * Each update stores the new progress and invalidates the view, so one loop is redrawn every
     * 2800 ms.
     */
    private val loopAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Skips the call if the animator has already started, so the loop is not restarted from zero.
     */
    fun start() { if (!loopAnimator.isStarted) loopAnimator.start() }
    fun stop() { loopAnimator.cancel() }

    override fun onDetachedFromWindow() {
        loopAnimator.cancel()
        super.onDetachedFromWindow()
    }

    /** Figure-eight path point for t in [0,1), in content-relative units, mapped
     *  into this view through the given fit-center scale and offsets. */
    private fun pointAt(t: Float, fit: Float, left: Float, top: Float): FloatArray {
        val a = (t * 2.0 * PI).toFloat()
        val nx = LIGHT_CX + LIGHT_AX * cos(a)
        // The y term uses sin(2a), so it runs two cycles for each cycle of x, which traces the
        // figure-eight.
        val ny = LIGHT_CY + LIGHT_AY * sin(2.0 * a).toFloat()
        return floatArrayOf(left + nx * contentWidth * fit, top + ny * contentHeight * fit)
    }

    override fun onDraw(c: Canvas) {
        if (contentWidth <= 0 || contentHeight <= 0 || width == 0) return
        // The smaller ratio keeps the content inside the view. For example, 100x50 content in a
        // 300x300 view gives fit 3, left 0 and top 75.
        val fit = minOf(width / contentWidth.toFloat(), height / contentHeight.toFloat())
        val left = (width - contentWidth * fit) / 2f
        val top = (height - contentHeight * fit) / 2f
        val tailCount = 16
        val spacing = 0.012f
        for (i in tailCount - 1 downTo 0) {
            // Adding 1 before the modulo keeps t non-negative. For example, progress 0.05 with
            // i=15 gives 0.05 - 0.18 + 1 = 0.87.
            val t = (progress - i * spacing + 1f) % 1f
            val pt = pointAt(t, fit, left, top)
            val depth = i.toFloat() / tailCount
            // Alpha falls from 0.9 at i=0 to about 0.014 at i=15.
            val alpha = (1f - depth).toDouble().pow(1.5).toFloat() * 0.9f
            val radius = (if (i <= 2) 26f else 16f) * fit * 0.55f * 2f
            val core = if (i > 2) 0x3CAAFF else 0xBEEBFF
            // Each dot fades from its alpha-tinted core color at the center to the same color,
            // fully transparent, at its radius.
            glowPaint.shader = RadialGradient(
                pt[0], pt[1], radius,
                ((alpha * 255).toInt().coerceIn(0, 255) shl 24) or core,
                core and 0xFFFFFF,
                Shader.TileMode.CLAMP)
            c.drawCircle(pt[0], pt[1], radius, glowPaint)
        }
        // Hot head
        val head = pointAt(progress, fit, left, top)
        val hot = 9f * fit
        glowPaint.shader = RadialGradient(head[0], head[1], hot,
            Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP)
        c.drawCircle(head[0], head[1], hot, glowPaint)
    }

    companion object {
        // Path center and amplitudes as fractions of the content size
        const val LIGHT_CX = 0.49f
        const val LIGHT_CY = 0.38f
        const val LIGHT_AX = 0.25f
        const val LIGHT_AY = 0.157f
    }
}
