/*
 * Sends commands, new sources, queries and input events to the TV app in package PKG through
 * explicit broadcasts to its receiver, and only receivers holding PERMISSION get them. Each public
 * entry point first checks its arguments, then checks that the package is installed and that
 * AppGuard does not require a PIN, and only then builds an intent. Plain commands go through send
 * and then bring the activity forward with open. addSource, list, find, favs and sendInput use
 * ordered broadcasts instead: a final receiver reads the result extras and releases a
 * CountDownLatch, so these calls block the calling thread until the answer arrives or a timeout
 * passes. Pointer moves from all threads share the accumulated deltas and a busy flag.
 */
package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object IptvBridge {
    const val PKG = "com.melsavo.iptv"
    const val RECEIVER = "com.melsavo.iptv.ControlReceiver"
    const val ACTIVITY = "com.melsavo.iptv.IptvActivity"
    const val ACTION_CMD = "com.melsavo.iptv.COMMAND"
    const val ACTION_ADD_SOURCE = "com.melsavo.iptv.ADD_SOURCE"
    const val ACTION_LIST = "com.melsavo.iptv.LIST"
    const val ACTION_FIND = "com.melsavo.iptv.FIND"
    const val ACTION_FAVS = "com.melsavo.iptv.FAVS"
    const val ACTION_INPUT = "com.melsavo.iptv.INPUT"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"
    /**
     * reject checks this whitelist first, so any other action name returns "unknown command"
     * before anything else is looked at.
     */
    val COMMANDS = setOf("open", "play", "fav", "search", "category",
        "section", "favslot", "webplay")

    /**
     * Used only for webplay ids and needs exactly 12 lowercase hex characters; STAMP needs exactly
     * 8 and is used for favslot.
     */
    private val CHANNEL_ID = Regex("^[0-9a-f]{12}$")
    private val STAMP = Regex("^[0-9a-f]{8}$")
    /**
     * Accepts 0 through 19, written as one digit or as "1" followed by a digit, so "20" and "05"
     * both fail.
     */
    private val SLOT = Regex("^(1[0-9]|[0-9])$")

    private val ID = Regex("^[A-Za-z0-9_-]{1,32}$")
    private val PIN = Regex("^[0-9]{4,8}$")
    private val SECTIONS = setOf("live", "search", "settings", "home")

    /**
     * Returns the reason for the first rule that fails, or null when the command may be sent. The
     * general shape checks skip an empty id, pin or text, and the per-command requirements come
     * after them. For example, ("play", null, null, null) passes every shape check and fails at
     * "id required".
     */
    fun reject(c: String, id: String?, pin: String?, text: String?): String? {
        if (c !in COMMANDS) return "unknown command"
        if (!id.isNullOrEmpty() && !ID.matches(id)) return "bad id"
        if (!pin.isNullOrEmpty() && !PIN.matches(pin)) return "bad pin"
        if (!text.isNullOrEmpty()) {
            if (text.length > 64) return "bad text"
            if (text.any { it.isISOControl() }) return "bad text"
        }
        if (c == "play" && id.isNullOrEmpty()) return "id required"
        if (c == "fav" && id.isNullOrEmpty()) return "id required"
        // favslot: id is the favorites stamp, text the slot number.
        if (c == "favslot" && (id == null || !STAMP.matches(id)
                || text == null || !SLOT.matches(text))
        ) return "bad slot"
        if (c == "search" && text.isNullOrEmpty()) return "text required"
        if (c == "category" && text.isNullOrEmpty()) return "text required"
        // An empty text fails here, and so does any text outside SECTIONS.
        if (c == "section" && (text.isNullOrEmpty() || text !in SECTIONS)) return "bad section"
        // This is stricter than the general ID check: "abc" passes ID but fails here because
        // webplay needs 12 hex characters.
        if (c == "webplay" && (id == null || !CHANNEL_ID.matches(id))) return "bad id"
        // Only play may carry a pin. Because this check comes last, a "fav" call with a pin and no
        // id reports "id required".
        if (c != "play" && !pin.isNullOrEmpty()) return "pin only with play"
        return null
    }

    // Refused while iPTV sits behind its PIN.
    fun lockedReason(ctx: Context): String? {
        if (AppGuard.requiresPin(ctx, PKG)) return "locked: PIN required"
        return null
    }

    /**
     * Any exception from getPackageInfo counts as not installed.
     */
    fun installed(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(PKG, 0)
        true
    } catch (e: Exception) { false }

    /**
     * Gives 32 hex characters: a random UUID with its four hyphens removed. Every intent gets a
     * fresh one.
     */
    private fun nonce(): String = UUID.randomUUID().toString().replace("-", "")

    fun send(
        ctx: Context, c: String, id: String?, pin: String?, text: String?,
        now: Long = System.currentTimeMillis(),
    ): String {
        // Arguments are checked before the package and the lock, so bad arguments are reported
        // even when the app is missing.
        reject(c, id, pin, text)?.let { return it }
        if (!installed(ctx)) return "infinity iptv is not installed"
        lockedReason(ctx)?.let { return it }
        val intent = Intent(ACTION_CMD)
            .setComponent(ComponentName(PKG, RECEIVER))
            .putExtra("a", c)
            .putExtra("ts", now)
            .putExtra("n", nonce())
        if (!id.isNullOrEmpty()) intent.putExtra("id", id)
        if (!pin.isNullOrEmpty()) intent.putExtra("pin", pin)
        if (!text.isNullOrEmpty()) intent.putExtra("t", text)
        // This broadcast gets no reply, so the string send returns shows only whether open
        // succeeded, not whether the command was applied.
        ctx.sendBroadcast(intent, PERMISSION)
        // Bring the TV app forward after the command has gone out.
        return open(ctx)
    }

    // Bring iPTV forward; refused while its PIN is required unless the caller
    // is already authorized.
    fun open(ctx: Context, authorized: Boolean = false): String {
        if (!installed(ctx)) return "infinity iptv is not installed"
        // authorized lets a caller that has already passed a PIN check skip the AppGuard test.
        // send calls open with the default false after it has already checked lockedReason.
        if (!authorized && AppGuard.requiresPin(ctx, PKG)) return "locked: PIN required"
        return try {
            ctx.startActivity(
                Intent()
                    .setComponent(ComponentName(PKG, ACTIVITY))
                    // The launch may come from outside an activity, so it
                    // carries its own task.
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            "ok"
        } catch (e: Exception) {
            // A refused launch is reported instead of thrown.
            "could not open infinity iptv"
        }
    }

    fun addSource(
        ctx: Context, kind: String,
        f1: String?, f2: String?, f3: String?,
        now: Long = System.currentTimeMillis(),
    ): String {
        // Each field may hold at most 2000 characters, and only codes below 0x20 are refused. This
        // is narrower than the isISOControl test that reject uses.
        if (kind !in setOf("link", "xtream", "stalker", "file")) return "unknown kind"
        for (v in listOf(f1, f2, f3)) {
            if (v != null && (v.length > 2000 || v.any { it.code < 0x20 })) return "bad value"
        }
        if (!installed(ctx)) return "infinity iptv is not installed"
        lockedReason(ctx)?.let { return it }
        val intent = Intent(ACTION_ADD_SOURCE)
            .setComponent(ComponentName(PKG, RECEIVER))
            .putExtra("k", kind)
            .putExtra("ts", now)
            .putExtra("n", nonce() + nonce())
        f1?.let { intent.putExtra("f1", it) }
        f2?.let { intent.putExtra("f2", it) }
        f3?.let { intent.putExtra("f3", it) }

        // Wait for the receiver's answer so the caller can tell an accepted
        // source from a rejected one or from no answer at all.
        val latch = CountDownLatch(1)
        var status: String? = null
        var why: String? = null
        // The anonymous receiver is the final result receiver, so it runs after the TV's receiver
        // has set the result extras. Its scheduler is null, which means it runs on the main
        // thread, so this call only gets an answer when it is made from another thread.
        ctx.sendOrderedBroadcast(
            intent, PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, result: Intent) {
                    val e = getResultExtras(false)
                    status = e?.getString("status")
                    why = e?.getString("why")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle(),
        )
        // The boolean returned by await is ignored; a timeout shows up as status still being null.
        latch.await(4, TimeUnit.SECONDS)

        if (status == null) {
            // No answer within the wait.
            return "open the infinity iptv app on the TV and send it again"
        }
        if (status != "accepted") {
            // A missing why gives "rejected: invalid", and a long reason is cut to 24 characters.
            return "rejected: ${(why ?: "invalid").take(24)}"
        }
        // An accepted source ends as "ok", or as open's failure text if the launch fails.
        return open(ctx)
    }

    // Asks the TV for its channel list; null when it does not answer in time.
    fun list(ctx: Context): String? {
        // Not installed, locked, no answer in time, or an answer without a "json" string all
        // return null, so callers cannot tell these cases apart.
        if (!installed(ctx)) return null
        if (lockedReason(ctx) != null) return null
        var out: String? = null
        val latch = CountDownLatch(1)
        ctx.sendOrderedBroadcast(
            Intent(ACTION_LIST)
                .setComponent(ComponentName(PKG, RECEIVER)),
            PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, result: Intent) {
                    out = getResultExtras(false)?.getString("json")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle(),
        )
        latch.await(3, TimeUnit.SECONDS)
        return out
    }

    // Searches the TV's own channel list; null on a bad query or no answer.
    fun find(ctx: Context, q: String): String? {
        // The query is trimmed before the length check, so "  news  " goes out as "news". It must
        // be 1 to 32 characters after trimming.
        val text = q.trim()
        if (text.isEmpty() || text.length > 32) return null
        if (text.any { it.isISOControl() }) return null
        if (!installed(ctx)) return null
        if (lockedReason(ctx) != null) return null
        var out: String? = null
        val latch = CountDownLatch(1)
        ctx.sendOrderedBroadcast(
            Intent(ACTION_FIND)
                .setComponent(ComponentName(PKG, RECEIVER))
                .putExtra("q", text),
            PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, result: Intent) {
                    out = getResultExtras(false)?.getString("json")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle(),
        )
        latch.await(3, TimeUnit.SECONDS)
        return out
    }

    /**
     * Gets the favorites as the result's "json" string, and returns null in the same cases as
     * list.
     */
    fun favs(ctx: Context): String? {
        if (!installed(ctx)) return null
        if (lockedReason(ctx) != null) return null
        var out: String? = null
        val latch = CountDownLatch(1)
        ctx.sendOrderedBroadcast(
            Intent(ACTION_FAVS)
                .setComponent(ComponentName(PKG, RECEIVER)),
            PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, result: Intent) {
                    out = getResultExtras(false)?.getString("json")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle(),
        )
        latch.await(3, TimeUnit.SECONDS)
        return out
    }

    // Pointer moves accumulate here and one coalesced delta goes out per
    // in-flight send.
    private var accX = 0f
    /**
     * accX and accY change only inside synchronized(this). busy is true while a pointer-move send
     * is in flight.
     */
    private var accY = 0f
    private val busy = AtomicBoolean(false)

    /**
     * Returns the pending sums clamped to ±400 and sets both to zero, so anything past the clamp
     * is dropped. For example, accX at 650 gives 400, and the other 250 is not kept.
     */
    private fun take(): Pair<Float, Float> = synchronized(this) {
        // Clamp the batch so one burst stays bounded.
        val x = accX.coerceIn(-400f, 400f)
        val y = accY.coerceIn(-400f, 400f)
        accX = 0f
        accY = 0f
        x to y
    }

    // Sends a key or pointer event to the TV and blocks for its answer. With a
    // src, the TV must first prove it can take web input.
    fun input(
        ctx: Context, a: String, k: String?, t: String?, dx: Float, dy: Float,
        now: Long = System.currentTimeMillis(), src: String? = null,
    ): String {
        // Refused on the main thread: the blocking wait below would stall the UI.
        if (Looper.myLooper() == Looper.getMainLooper()) return "not on main thread"
        if (!installed(ctx)) return "infinity iptv is not installed"
        lockedReason(ctx)?.let { return it }
        // A NaN or infinite delta that was added to accX or accY would stay in every later sum.
        if (dx.isInfinite() || dx.isNaN() || dy.isInfinite() || dy.isNaN()) {
            return "bad delta"
        }
        // When src is given and WebTouch.capable returns false, the call stops with "module needs
        // update". The lambda handed to capable sends a "webprobe" input with zero deltas and the
        // same src.
        if (src != null && !WebTouch.capable(ctx, PKG) {
                sendInput(ctx, "webprobe", null, null, 0f, 0f, System.currentTimeMillis(), src)
            }) return "module needs update"
        if (a == "pointer" && t == "move") {
            // Example: if a send is in flight and three moves of dx 10 arrive, each one adds to
            // accX and returns "ok" with nothing sent. The next move that wins busy sends those 30
            // plus its own delta.
            synchronized(this) { accX += dx; accY += dy }
            // A send is already in flight; this delta goes out with a later one.
            if (!busy.compareAndSet(false, true)) return "ok"
            try {
                // take runs after busy has been claimed and after this call's delta was added, so
                // this call's move is always part of the batch.
                val (x, y) = take()
                return sendInput(ctx, a, k, t, x, y, now, src)
            } finally {
                // busy is cleared even when sendInput throws, so one failed send does not stop
                // later moves from going out.
                busy.set(false)
            }
        }
        // Keys send their own delta only; any other pointer event takes the
        // pending batch with it.
        val (bx, by) = if (a == "pointer") take() else 0f to 0f
        return sendInput(
            ctx, a, k, t,
            (dx + bx).coerceIn(-400f, 400f),
            (dy + by).coerceIn(-400f, 400f),
            now, src,
        )
    }

    /**
     * Builds and sends the input broadcast directly, without the install, lock, thread or delta
     * checks that input applies. It returns the TV's status string, or "no answer" when there is
     * no answer in time.
     */
    fun sendInput(
        ctx: Context, a: String, k: String?, t: String?, dx: Float, dy: Float,
        now: Long, src: String? = null,
    ): String {
        val intent = Intent(ACTION_INPUT)
            .setComponent(ComponentName(PKG, RECEIVER))
            .putExtra("a", a)
            .putExtra("ts", now)
            .putExtra("dx", dx)
            .putExtra("dy", dy)
        // Optional extras only go along when set.
        if (src != null) intent.putExtra("src", src)
        if (k != null) intent.putExtra("k", k)
        if (t != null) intent.putExtra("t", t)
        val latch = CountDownLatch(1)
        var status: String? = null
        ctx.sendOrderedBroadcast(
            intent, PERMISSION,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, result: Intent) {
                    status = getResultExtras(false)?.getString("status")
                    latch.countDown()
                }
            },
            null, 0, null, Bundle(),
        )
        // Waits at most 2 seconds, which is shorter than the 3-second query waits and the 4-second
        // wait in addSource.
        latch.await(2, TimeUnit.SECONDS)
        return status ?: "no answer"
    }
}
