package com.melsavo.os

/**
 * Session tally counter. Pure state machine without Android dependencies.
 *
 * [tap] advances the count and reports whether a round boundary was reached; any
 * sound or visual feedback on that signal is left to the caller.
 */
class Tasbih(
    var count: Int = 0,
    /** Round length; 0 = no boundary (plain tally). */
    var target: Int = 33,
) {
    /**
     * Advances the count by one tap. Returns `true` only on the tap that lands on a
     * multiple of [target]. A [target] of 0 is "no limit": never reports a boundary.
     */
    fun tap(): Boolean {
        // Example: with target 33, taps 33 and 66 return true. At count 70, rounds() is 2.
        count++
        return target > 0 && count % target == 0
    }

    /** Completed full rounds (0 when [target] is 0 / no limit). */
    fun rounds(): Int = if (target > 0) count / target else 0

    /** Clears the count for a fresh session. [target] is kept. */
    fun reset() {
        // target is left unchanged, so the next session keeps the same round length.
        count = 0
    }
}
