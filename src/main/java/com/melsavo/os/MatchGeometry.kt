package com.melsavo.os

/** Single source of truth for how a frame's two team badges are placed.
 *  Badges sit vertically centered, inset from the screen edge by the depth
 *  border, with a radius capped for ultrawide. The midpoints are the logo's
 *  inner side + the depth border. */
class MatchGeometry(val r: Float, val leftCx: Float, val rightCx: Float, val cy: Float, val midLeft: Float, val midRight: Float) {
    /**
     * Example: 1920x1080 gives bw 64.8 and r = min(216, 153.6) = 153.6, so leftCx 218.4, rightCx
     * 1701.6, midLeft 436.8, midRight 1483.2.
     */
    companion object {
        fun compute(w: Float, h: Float): MatchGeometry {
            val bw = h * 0.06f                         // 3D depth border width
            val r = minOf(h * 0.2f, w * 0.08f)         // logo radius, capped for ultrawide
            val leftCx = bw + r
            val rightCx = w - bw - r
            val left = leftCx + r + bw                 // after the full logo + its depth gap
            val right = rightCx - r - bw
            return MatchGeometry(r, leftCx, rightCx, h / 2f, left, right)
        }
    }
}
