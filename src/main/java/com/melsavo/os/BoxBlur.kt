/*
 * Blurs a packed ARGB pixel array by averaging each pixel with its neighbours. Each pass averages
 * along rows and then along columns. For each line, axis keeps running channel sums over a window
 * of 2r+1 pixels, and edge pixels are clamped so they repeat at the ends.
 */
package com.melsavo.os

object BoxBlur {
    fun blur(src: IntArray, w: Int, h: Int, radius: Int, passes: Int = 2): IntArray {
        require(src.size == w * h)
        if (radius <= 0 || w == 0 || h == 0) return src.copyOf()
        var a = src.copyOf()
        repeat(passes) { a = axis(axis(a, w, h, radius, true), w, h, radius, false) }
        return a
    }

    private fun axis(p: IntArray, w: Int, h: Int, r: Int, horiz: Boolean): IntArray {
        val out = IntArray(p.size)
        val n = if (horiz) w else h
        val outer = if (horiz) h else w
        val div = r * 2 + 1
        for (o in 0 until outer) {
            var aa = 0; var rr = 0; var gg = 0; var bb = 0
            fun addAt(i: Int, sign: Int) {
                val c = i.coerceIn(0, n - 1)
                val idx = if (horiz) o * w + c else c * w + o
                val v = p[idx]
                aa += sign * (v ushr 24); rr += sign * ((v shr 16) and 0xff)
                gg += sign * ((v shr 8) and 0xff); bb += sign * (v and 0xff)
            }
            for (i in -r..r) addAt(i, +1)
            for (i in 0 until n) {
                val idx = if (horiz) o * w + i else i * w + o
                out[idx] = (aa / div shl 24) or (rr / div shl 16) or (gg / div shl 8) or (bb / div)
                // This slides the window one step. With r=1, output i=0 averages pixels -1, 0 and
                // 1 (pixel -1 clamps to 0), then drops pixel -1 and adds pixel 2 for the next
                // output.
                addAt(i - r, -1); addAt(i + r + 1, +1)
            }
        }
        return out
    }
}
