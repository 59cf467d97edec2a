package com.melsavo.os

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** In-memory sleep timer: a runnable posted on the main Looper; it dies
 *  with the process. Re-settable any time. */
object SleepTimer {
    /** Allowed minute values; 0 cancels. */
    val MINUTES = setOf(0, 15, 30, 45, 60, 90)

    /**
     * Volatile because minutesLeft() reads it without the lock.
     */
    @Volatile private var deadline = 0L   // 0 = inactive
    private var task: Runnable? = null
    // Main-looper handler, created lazily on first use.
    private val h: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Returns a status text: "ok", or "not allowed" for a value outside MINUTES
     *  (without side effects). */
    @Synchronized
    fun set(m: Int, fire: () -> Unit, now: Long = SystemClock.elapsedRealtime()): String {
        if (m !in MINUTES) return "not allowed"
        // Removes any pending runnable first, so at most one timer is ever queued.
        cancel()
        if (m == 0) return "ok"   // 0 == cancel == off
        val ms = m * 60_000L
        deadline = now + ms
        val t = Runnable {
            // State is cleared before fire() and under the same lock, so fire() may call set() to
            // re-arm. Its exceptions are swallowed.
            synchronized(this) { deadline = 0; task = null }
            try { fire() } catch (e: Exception) { /* ignored */ }
        }
        task = t
        h.postDelayed(t, ms)
        return "ok"
    }

    @Synchronized
    fun cancel() {
        task?.let(h::removeCallbacks)
        task = null
        deadline = 0
    }

    /** Ceiling minutes remaining, clamped at 0. The clock is injectable. */
    fun minutesLeft(now: Long = SystemClock.elapsedRealtime()): Int {
        val d = deadline
        // Rounds up: 61_000 ms left gives 2. A passed deadline gives 0.
        return if (d == 0L) 0
        else (((d - now) + 59_999L) / 60_000L).toInt().coerceAtLeast(0)
    }
}
