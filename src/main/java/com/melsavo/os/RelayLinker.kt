package com.melsavo.os

import org.json.JSONObject

/** Links this device: obtains a code, polls until it is approved, then enrolls with the one-shot ticket. */
class RelayLinker(
    private val state: RelayState,
    private val net: RelayNet,
    private val signer: RelaySigner,
    private val access: () -> String?,
    private val deviceId: () -> String,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * One deadline bounds the whole poll loop; a fresh [link] supersedes any prior one via [LinkLive] so a
     * stale poller stops and leaves the newer session's state alone. Returns "ok" | "link failed" |
     * "code expired" | "too many tries" | "not signed in" | "superseded".
     */
    fun link(): String {
        val access = access() ?: return "not signed in"
        val attempt = LinkLive.begin()
        state.linking = true; state.linkCode = ""; state.linkExpiresAt = 0L; state.lastError = ""
        try {
            val start = try { net.linkStart(access) } catch (e: CloudException) {
                return if (e.code == "too_many" || e.http == 429) "too many tries" else "link failed"
            }
            if (!LinkLive.isCurrent(attempt)) return "superseded"
            val code = start.optString("code"); val uid = start.optString("uid")
            // ttl is in seconds, defaults to 300 and is clamped, e.g. 1000 becomes 600 and 5
            // becomes 30.
            val ttl = start.optInt("ttl", 300).coerceIn(30, 600)
            // uid must pass the protocol id check and the code must be exactly 8 characters.
            if (!RelayProto.idOk(uid) || code.length != 8) return "link failed"
            state.uid = uid; state.linkCode = code; state.linkExpiresAt = now() + (ttl * 1000L)
            var waited = 0L
            // Only sleep time counts toward the deadline, not network time. With ttl 300 there are
            // at most 121 polls (waited 0 to 300000 in 2500 ms steps).
            while (waited <= ttl * 1000L) {
                if (!LinkLive.isCurrent(attempt)) { // superseded in place: end the live session quietly
                    return if (state.linking) "superseded" else "link failed"
                }
                if (!state.linking) return "link failed"
                // A failed status call is treated like a pending state, and polling continues.
                val st = try { net.linkStatus(access) } catch (e: CloudException) { null }
                when (st?.optString("state")) {
                    "approved" -> {
                        val ticket = st!!.optString("ticket").ifEmpty { null }
                        // account is stored before the ticket check, so it is kept even when
                        // linking fails.
                        state.account = st.optString("account")
                        if (ticket == null) return "link failed"
                        val pub = RelayProto.b64u(RelaySig.spki(signer.publicKey()))
                        // The device reports whether its own key is hardware-backed.
                        try { net.enroll(access, pub, ticket, signer.hardwareBacked()) }
                        catch (e: CloudException) { return "link failed" }
                        state.deviceId = deviceId()
                        // A failure here is not a failure to link: the device is already enrolled.
                        try { net.toggle(access, true) } catch (_: CloudException) {}
                        return "ok"
                    }
                    "none" -> return "code expired"
                }
                sleep(POLL_MS); waited += POLL_MS
            }
            return "code expired"
        } finally {
            // Only the current attempt resets the shared state, so a stale poller never clears a
            // newer attempt's code.
            if (LinkLive.isCurrent(attempt)) { state.linking = false; state.linkCode = ""; state.linkExpiresAt = 0L; LinkLive.end(attempt) }
        }
    }

    companion object { const val POLL_MS = 2500L }
}
