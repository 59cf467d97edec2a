/*
 * Draws a pointer marker at the position held in cx and cy. These are plain fields, so setting
 * them does not redraw; a caller must also invalidate the view.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/** White cursor dot with a blue ring. Never consumes touch input. */
class CursorView(ctx: Context) : View(ctx) {
    var cx = 0f
    var cy = 0f
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2F80ED.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }

    override fun onTouchEvent(e: MotionEvent) = false

    override fun onDraw(c: Canvas) {
        c.drawCircle(cx, cy, 16f, fill)
        // The ring is stroked over the fill at the same 16px radius, so its 5px stroke straddles
        // the dot's edge.
        c.drawCircle(cx, cy, 16f, ring)
    }
}
