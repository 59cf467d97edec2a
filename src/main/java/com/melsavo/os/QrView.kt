/*
 * Draws a QR module matrix from LinkQr as black squares on white inside a four-cell quiet margin,
 * hiding the view when no matrix exists. set renders only if LinkQr.safeUrl yields a value, while
 * setRaw encodes the text as given; both then request a redraw.
 */
package com.melsavo.os

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class QrView(c: Context) : View(c) {
    /**
     * Indexed [row][column]; true marks a dark module.
     */
    private var mat: Array<BooleanArray>? = null
    /**
     * Anti-aliasing is off so that adjacent cells meet without blurred seams.
     */
    private val dark = Paint().apply { color = Color.BLACK; isAntiAlias = false }
    private val white = Paint().apply { color = Color.WHITE }

    fun set(url: String?) {
        mat = LinkQr.safeUrl(url)?.let { LinkQr.matrix(it) }
        visibility = if (mat == null) GONE else VISIBLE
        invalidate()
    }

    /** Render an already-built QR payload. */
    fun setRaw(text: String?) {
        mat = text?.let { LinkQr.matrix(it) }
        visibility = if (mat == null) GONE else VISIBLE
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val m = mat ?: return
        val quiet = 4; val n = m.size + quiet * 2
        // Example: a 21-module matrix plus 8 margin cells is 29 cells, so a 290×400 view gets 10px
        // cells; the rest of the longer side stays blank.
        val cell = minOf(width, height).toFloat() / n
        c.drawRect(0f, 0f, n * cell, n * cell, white)
        for (y in m.indices) for (x in m[y].indices)
            if (m[y][x]) c.drawRect((x + quiet) * cell, (y + quiet) * cell,
                (x + quiet + 1) * cell, (y + quiet + 1) * cell, dark)
    }
}
