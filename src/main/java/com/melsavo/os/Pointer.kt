package com.melsavo.os

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.ranges.coerceIn

/**
 * Cursor position and synthesized touch input: the pointer is moved by deltas, and selection is
 * an absolute tap synthesized at the pointer's coordinates.
 */
object Pointer {
    /**
     * Negative means the pointer has not been placed yet. The first move seeds it.
     */
    var x = -1f
    var y = -1f

    /**
     * Keeps the value within 0..max-1, e.g. max 1920 gives 0..1919. max must be at least 1, or
     * coerceIn throws on the empty range.
     */
    fun clamp(v: Float, max: Int): Float = v.coerceIn(0f, (max - 1).toFloat())

    /** Move by a delta; seed to screen center on first use. */
    fun move(dx: Float, dy: Float, w: Int, h: Int) {
        // On a 1920x1080 screen the first move starts from (960, 540) before the delta is applied.
        if (x < 0f) { x = w / 2f; y = h / 2f }
        x = clamp(x + dx, w); y = clamp(y + dy, h)
    }

    /**
     * Click whatever is under the pointer by dispatching a DOWN/UP pair into [a]'s own window.
     * Returns whether BOTH halves dispatched true.
     */
    fun tapInto(a: Activity, x: Float, y: Float, holdMs: Long = 40): Boolean {
        val v = a.window.decorView
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        // Both events share downTime t so they form one gesture. UP is only stamped holdMs later
        // and is dispatched at once, without waiting.
        val up = MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0)
        val a1 = v.dispatchTouchEvent(down); val a2 = v.dispatchTouchEvent(up)
        down.recycle(); up.recycle()
        return a1 and a2
    }

    /**
     * Swipe from (x, y) by (dx, dy) inside [a]'s own window.
     */
    fun swipeInto(a: Activity, x: Float, y: Float, dx: Float, dy: Float) {
        val v = a.window.decorView; val t = SystemClock.uptimeMillis()
        val n = 6
        fun ev(action: Int, i: Int): MotionEvent {
            // Event i sits at fraction i/n of the delta. With n = 6 and dx = 300, each step is 50
            // px, and UP lands at t + 96 ms.
            val e = MotionEvent.obtain(t, t + i * 16L, action, x + dx * i / n, y + i * dy / n, 0)
            v.dispatchTouchEvent(e); e.recycle()
            return e
        }
        // DOWN at the start, evenly spaced MOVEs 16 ms apart, UP at the full delta.
        ev(MotionEvent.ACTION_DOWN, 0)
        for (i in 1 until n) ev(MotionEvent.ACTION_MOVE, i)
        ev(MotionEvent.ACTION_UP, n)
    }

    /**
     * Draw the cursor into [a]'s own window at the pointer's current position. Returns the view so
     * the caller can keep it live.
     */
    fun showIn(a: Activity): CursorView {
        val v = a.window.decorView as ViewGroup
        // Reuse one cursor view per window, found by its tag.
        val c = (v.findViewWithTag<View>("infinity-cursor") as? CursorView)
            ?: CursorView(a).apply { tag = "infinity-cursor"; v.addView(this, FrameLayout.LayoutParams(-1, -1)) }
        c.cx = x; c.cy = y; c.invalidate()
        return c
    }
}
