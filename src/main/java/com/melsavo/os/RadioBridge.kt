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

/**
 * Forwards pointer/key/text input to Infinity Radio as permission-gated
 * ordered broadcasts, but only while Radio has reported itself in front.
 */
object RadioBridge {
    const val PKG = "com.melsavo.radio"
    const val RECEIVER = "com.melsavo.radio.InputReceiver"
    const val ACTION_INPUT = "com.melsavo.radio.INPUT"
    const val ACTION_FRONT = "com.melsavo.radio.FRONT"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"
    const val WINDOW_MS = 60_000L

    /** Radio's front-window state, fed by its FRONT broadcast. */
    @Volatile var front = false

    /** In-flight guard: one pointer-move broadcast at a time. */
    private val busy = AtomicBoolean(false)

    fun installed(ctx: Context) = try {
        ctx.packageManager.getPackageInfo(PKG, 0); true
    } catch (_: Exception) { false }

    /** A FRONT whose timestamp is missing or more than WINDOW_MS away
     *  from now is ignored. */
    fun setFront(f: Boolean, ts: Long, now: Long = System.currentTimeMillis()): Boolean {
        // A missing extra arrives as 0 and is rejected; so is a timestamp over 60 s in the past or
        // future.
        if (ts <= 0L || kotlin.math.abs(now - ts) > WINDOW_MS) return false
        front = f
        return true
    }

    /** Feed one gesture to Radio and return its status.
     *  Blocking (≤2s) — never call on main. */
    fun input(ctx: Context, a: String, k: String?, t: String?,
              dx: Float, dy: Float, now: Long = System.currentTimeMillis()): String {
        if (!front) return "radio not in front"
        // send blocks up to 2 s on a latch, which would stall the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return "not on main thread"
        if (!installed(ctx)) return "infinity radio is not installed"
        // NaN or infinity would survive coerceIn and poison the accumulators for every later move.
        if (dx.isInfinite() || dx.isNaN() || dy.isInfinite() || dy.isNaN()) return "bad delta"
        // Pointer moves accumulate; the call that wins the busy flag drains
        // and sends them, other pointer events drain them too.
        val s = if (a == "pointer" && t == "move") {
            synchronized(this) { accX += dx; accY += dy }
            // The move is not lost; the next call that wins the flag sends it.
            if (!busy.compareAndSet(false, true)) return "ok" // another send is in flight; the delta stays queued
            try {
                val (ox, oy) = take()
                send(ctx, a, k, t, ox, oy, now)
            } finally { busy.set(false) }
        } else {
            // Other pointer events flush pending moves into their own delta; non-pointer events
            // leave the queue alone.
            val (ox, oy) = if (a == "pointer") take() else Pair(0f, 0f)
            send(ctx, a, k, t,
                (dx + ox).coerceIn(-400f, 400f), (dy + oy).coerceIn(-400f, 400f), now)
        }
        // Later input is refused until Radio sends a new FRONT.
        if (s == "no screen") front = false // Radio reports no screen: close the gate
        return s
    }

    /**
     * Guarded by synchronized(this).
     */
    private var accX = 0f; private var accY = 0f
    private fun take(): Pair<Float, Float> = synchronized(this) {
        // Movement beyond ±400 is dropped, not carried into the next take.
        val r = Pair(accX.coerceIn(-400f, 400f), accY.coerceIn(-400f, 400f))
        accX = 0f; accY = 0f
        r
    }

    /** One broadcast → Radio's verdict. Blocking up to 2s. */
    private fun send(ctx: Context, a: String, k: String?, t: String?,
                     dx: Float, dy: Float, now: Long): String {
        val intent = Intent(ACTION_INPUT).setComponent(ComponentName(PKG, RECEIVER))
            .putExtra("a", a).putExtra("ts", now).putExtra("dx", dx).putExtra("dy", dy)
        if (k != null) intent.putExtra("k", k)
        if (t != null) intent.putExtra("t", t)
        // countDown before await orders the write to res; an answer after 2 s is lost and yields
        // "no answer".
        val latch = CountDownLatch(1)
        var res: String? = null
        ctx.sendOrderedBroadcast(
            intent,
            PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    res = getResultExtras(false)?.getString("status")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle()
        )
        latch.await(2, TimeUnit.SECONDS)
        return res ?: "no answer"
    }
}
