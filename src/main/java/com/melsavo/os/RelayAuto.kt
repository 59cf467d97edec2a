package com.melsavo.os

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** Silent zero-touch enrollment: when this signed-in TV has no device id
 *  yet, self-enroll with no code and no tap. Failures back off instead of
 *  hammering. Skipped while a code-pairing handshake is live (LinkLive).
 */
object RelayAuto {

    /**
     * Only one attempt runs at a time. A caller that finds the flag already set gets "busy" at
     * once instead of waiting.
     */
    private val busy = AtomicBoolean(false)

    fun resetForTest() = busy.set(false)

    fun due(st: RelayState, signedIn: Boolean, now: Long): Boolean =
        signedIn && st.deviceId.isEmpty() && !st.optOut && !LinkLive.active() &&
        now >= st.autoNextAt

    /** One attempt. Most failures push back the next-attempt time. */
    fun attempt(
        st: RelayState, net: RelayNet, signer: RelaySigner,
        access: () -> String?, deviceId: () -> String, account: () -> String,
        now: () -> Long = { System.currentTimeMillis() },
    ): String {
        if (!busy.compareAndSet(false, true)) return "busy"
        return try {
            // Re-read inside the guard: a concurrent handshake may have won.
            if (st.deviceId.isNotEmpty() || st.optOut || LinkLive.active() ||
                now() < st.autoNextAt
            ) return "not due"
            val token = access() ?: return "not signed in"
            val pub = RelayProto.b64u(RelaySig.spki(signer.publicKey()))
            try {
                val r = net.linkSelf(token, pub, signer.hardwareBacked())
                // Both "ok" and "enabled" must be true. Anything else counts as a failure and
                // waits an hour.
                if (r.optBoolean("ok", false) && r.optBoolean("enabled", false)) {
                    // Success clears the failure count and the next-attempt time, so later backoff
                    // starts again from the shortest step.
                    st.uid = r.optString("uid")
                    st.deviceId = deviceId()
                    st.enabled = true
                    st.optOut = false
                    st.autoFails = 0
                    st.autoNextAt = 0L
                    st.lastError = ""
                    st.account = RemoteCard.mask(account())
                    "ok"
                } else {
                    backoff(st, now, 3_600_000L)
                    "failed"
                }
            } catch (e: CloudException) {
                when {
                    // No backoff here: due() stays false while optOut is set.
                    e.code == "opted_out" -> { st.optOut = true; "opted out" }
                    e.code == "already_enrolled" -> {
                        // Waits six hours without counting a failure, so the network ladder is
                        // unaffected.
                        backoff(st, now, 21_600_000L, stepFail = false)
                        "already enrolled"
                    }
                    e.http == 429 || e.code == "too_many" -> {
                        backoff(st, now, 600_000L)
                        "rate limited"
                    }
                    e.http == 503 || e.code == "remote_off" -> {
                        backoff(st, now, 3_600_000L)
                        "remote off"
                    }
                    e.http == 0 -> {
                        // Reads autoFails before backoff increments it: 0 fails waits 5 min, then
                        // 10, 20 and 40, then 80 capped to 60 min.
                        backoff(st, now, minOf(3_600_000L, 300_000L shl minOf(st.autoFails, 4)))
                        "network"
                    }
                    else -> { backoff(st, now, 3_600_000L); "failed" }
                }
            }
        } finally {
            // Releases the guard on every exit, including exceptions other than CloudException.
            busy.set(false)
        }
    }

    private fun backoff(st: RelayState, now: () -> Long, ms: Long, stepFail: Boolean = true): Long {
        if (stepFail) st.autoFails++
        st.autoNextAt = now() + ms
        return ms
    }

    /** Cheap trigger. Runs the network work on a daemon thread; a no-op
     *  unless an attempt is due. */
    fun maybe(ctx: Context) {
        val app = ctx.applicationContext
        val st = RelayState(app)
        val pro = ProStore(app)
        // Checked before starting the thread so the common case spawns nothing. attempt() checks
        // again under the guard.
        if (!due(st, pro.signedIn, System.currentTimeMillis())) return
        Thread({
            try {
                val result = attempt(
                    st, CloudRelayNet(), KeystoreSigner(),
                    { pro.relayAccess() }, { pro.relayDeviceId() }, { pro.linkedAccount() },
                )
                // Enrollment enabled the relay, so start the channel at once.
                if (result == "ok") RelayRunner.ensure(app)
            } catch (_: Exception) { /* quiet by design */ }
        }, "relay-auto").apply { isDaemon = true }.start()
    }
}
