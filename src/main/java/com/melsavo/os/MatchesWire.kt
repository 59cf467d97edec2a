package com.melsavo.os

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The wire contract for the matches-get reply: a small versioned JSON envelope built from a cache snapshot.
 *  `state` is one of "ok", "empty" or "unavailable"; the snapshot's account never goes on the wire. */
object MatchesWire {
    const val ACTION_GET = "com.melsavo.os.MATCHES_GET"
    const val RECEIVER = "com.melsavo.os.MatchesGetReceiver"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"

    /** Minimum gap between accepted requests. */
    const val MIN_GAP_MS = 2_000L
    /** A last success older than this is reported as stale. */
    const val STALE_AFTER_MS = 24 * 60 * 60 * 1000L

    /**
     * Volatile because resetRateForTest writes it outside the lock. rateOk's check-and-set runs
     * under the lock.
     */
    @Volatile private var last = 0L

    /** Min-interval gate: false when called within [MIN_GAP_MS] of the last accepted call. Process-wide. */
    @Synchronized fun rateOk(now: Long = System.currentTimeMillis()): Boolean {
        // Rejected calls do not move the window. If a call is accepted at 10_000, one at 11_500
        // fails and one at 12_000 passes. A clock stepping back also fails.
        if (now - last < MIN_GAP_MS) return false
        last = now; return true
    }
    fun resetRateForTest() { last = 0L }

    /** Serialize a cache snapshot into the wire JSON. Pure: the caller passes [nowMs] for freshness.
     *  A "none" snapshot is unavailable; a failure after the last success, or a success older than
     *  [STALE_AFTER_MS], is marked stale. */
    @Throws(JSONException::class)
    fun encode(s: MatchesCache.Snap, nowMs: Long): String {
        if (s.state == "none") return JSONObject().put("v", 1).put("state", "unavailable").toString()
        // A snapshot that never succeeded and never failed is not stale. One with lastGoodMs 25 h
        // before nowMs is.
        val stale = s.lastFailMs > s.lastGoodMs || (s.lastGoodMs > 0 && nowMs - s.lastGoodMs > STALE_AFTER_MS)
        return JSONObject()
            .put("v", 1)
            .put("state", if (s.state == "chosen") "ok" else "empty")
            .put("rev", s.rev)
            .put("stale", stale)
            .put("present", s.present)
            .also { if (stale) it.put("lastGoodMs", s.lastGoodMs) }
            .put("matches", s.value ?: JSONObject().put("comps", JSONArray()).put("teams", JSONArray()))
            .toString()
    }

    /** The reply for a caller linked to [linkedAcct]: the snapshot only when it belongs to that account,
     *  otherwise the unavailable envelope. */
    @Throws(JSONException::class)
    fun reply(s: MatchesCache.Snap, linkedAcct: String, nowMs: Long): String =
        if (s.acct != linkedAcct) unavailable("account") else encode(s, nowMs)

    /** The unavailable envelope with a short reason (at most 24 chars). */
    fun unavailable(reason: String): String =
        JSONObject().put("v", 1).put("state", "unavailable").put("reason", reason.take(24)).toString()
}
