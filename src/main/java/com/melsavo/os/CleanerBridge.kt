package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/** Forwards remote input to the cleaner app while it is in front. */
object CleanerBridge {
    const val PKG = "com.melsavo.cleaner"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"

    /** The explicit component that receives an input broadcast. */
    const val RECEIVER = "com.melsavo.cleaner.InputReceiver"

    const val ACTION_INPUT = "com.melsavo.cleaner.INPUT"
    const val ACTION_FRONT = "com.melsavo.cleaner.FRONT"

    /** A front/back report whose timestamp is further than this from now is ignored. */
    const val WINDOW_MS = 60_000L

    /** Whether the cleaner is in front. */
    @Volatile var front = false

    /** Records the cleaner's front/back state, only if [ts] lies within [WINDOW_MS] of [now]. */
    fun setFront(f: Boolean, ts: Long, now: Long = System.currentTimeMillis()): Boolean =
        if (ts > 0 && abs(now - ts) <= WINDOW_MS) { front = f; true } else false

    /** Pointer motion accumulated while a send is in progress. */
    private var accX = 0f
    private var accY = 0f
    private val busy = AtomicBoolean(false)

    /** A failed lookup reads as absent. */
    fun installed(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(PKG, 0); true
    } catch (_: Exception) { false }

    /** Sends one input to the cleaner's receiver and returns its status, or the reason it could not be
     *  reached. Refuses to run on the main thread, since it waits up to 2 s for the answer. */
    fun input(
        ctx: Context,
        a: String,
        k: String?,
        t: String?,
        dx: Float,
        dy: Float,
        now: Long = System.currentTimeMillis()
    ): String {
        if (!front) return "cleaner not in front"
        if (Looper.myLooper() == Looper.getMainLooper())
            return "not on main thread"
        if (!installed(ctx)) return "infinity cleaner is not installed"
        // NaN would pass through coerceIn unchanged, and infinities could sum to NaN, so
        // non-finite deltas stop here.
        if (!dx.isFinite() || !dy.isFinite()) return "bad delta"
        // Pointer moves are coalesced, and only one caller sends at a time.
        val verdict = if (a == "pointer" && t == "move") {
            synchronized(this) { accX += dx; accY += dy }
            // Another send is in flight; it or the next one carries this motion.
            if (!busy.compareAndSet(false, true)) return "ok"
            try {
                // This drains all pending motion. Each axis is capped at ±400 and the excess is
                // dropped: accX 550 sends 400 and resets to 0.
                val (x, y) = take()
                send(ctx, a, k, t, x, y, now)
            } finally {
                busy.set(false)
            }
        } else {
            // Other pointer actions carry pending motion plus their own delta. Non-pointer actions
            // leave the accumulator untouched.
            val (px, py) = if (a == "pointer") take() else 0f to 0f
            // For example, dx 300 plus pending 200 is capped to 400.
            val (x, y) = (dx + px).coerceIn(-400f, 400f) to (dy + py).coerceIn(-400f, 400f)
            send(ctx, a, k, t, x, y, now)
        }
        // After "no screen", input stops at the first check until a fresh front report arrives.
        if (verdict == "no screen") front = false
        return verdict
    }

    /**
     * Reading and resetting under the same lock as accumulation keeps moves added in between from
     * being lost.
     */
    private fun take(): Pair<Float, Float> = synchronized(this) {
        val out = accX.coerceIn(-400f, 400f) to
            accY.coerceIn(-400f, 400f)
        accX = 0f
        accY = 0f
        out
    }

    private fun send(
        ctx: Context, a: String, k: String?, t: String?,
        x: Float, y: Float, now: Long
    ): String {
        val intent = Intent(ACTION_INPUT).setComponent(ComponentName(PKG, RECEIVER))
            .putExtra("a", a).putExtra("ts", now)
            .putExtra("dx", x).putExtra("dy", y)
        if (k != null) intent.putExtra("k", k)
        if (t != null) intent.putExtra("t", t)
        // The result receiver runs on the main thread, because no handler is given. Waiting there
        // would deadlock, hence the main-thread refusal.
        val done = CountDownLatch(1)
        var result: String? = null
        ctx.sendOrderedBroadcast(intent, PERMISSION, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                result = getResultExtras(false)?.getString("status"); done.countDown()
            }
        }, null, 0, null, Bundle())
        // On timeout this returns "no answer", and a late reply is ignored.
        done.await(2, TimeUnit.SECONDS)
        return result ?: "no answer"
    }
}
