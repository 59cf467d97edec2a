package com.melsavo.os

import android.content.Context
import java.security.MessageDigest

/**
 * Durable record of confirmed dismissals.
 *
 * A confirmed dismissal records (lane, key, rev); any later notice with
 * `rev <= dismissedRev` for that key counts as already dismissed.
 *
 * KEY: SHA-256 of "lane|scope|id", first 8 bytes as 16 hex chars.
 *
 * BOUNDED: each entry expires at `until`, and an overall cap bounds the set.
 *
 * Process-singleton via get(ctx). Every mutation persists before returning.
 */
class DismissLedger(
    private val store: LedgerStore,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private class Entry(val lane: String, val key: String, var rev: Int, var until: Long)

    private val entries = ArrayList<Entry>()

    init { load() }

    private fun load() {
        val now = nowMs()
        entries.clear()
        var clamped = false
        // Lines that don't parse as lane,key,rev,until are skipped rather than failing the load.
        for (line in store.load().lines()) {
            val p = line.split(",")
            if (p.size != 4) continue
            val rev = p[2].toIntOrNull() ?: continue
            val until = p[3].toLongOrNull() ?: continue
            // Keys are always 16 hex chars (see key()); expired records are dropped here.
            if (p[0].isEmpty() || p[1].length != 16 || until <= now) continue
            // A stored expiry more than MAX_KEEP_MS ahead is cut back to now + MAX_KEEP_MS.
            if (until > now + MAX_KEEP_MS) clamped = true
            entries.add(Entry(p[0], p[1], rev, minOf(until, now + MAX_KEEP_MS)))
        }
        trim()
        // Rewrite only when a record was clamped — load stays read-only
        // otherwise.
        if (clamped) persist()
    }

    private fun trim() {
        val now = nowMs()
        entries.removeAll { it.until <= now }
        // Enforce the overall cap: drop oldest first (list order = dismissal
        // order, since each dismiss re-appends its entry).
        while (entries.size > MAX_ENTRIES) entries.removeAt(0)
    }

    private fun persist() {
        store.save(entries.joinToString("\n") { "${it.lane},${it.key},${it.rev},${it.until}" })
    }

    /**
     * Record a CONFIRMED dismissal. `msLeft` is the dismissed item's remaining
     * time (null = no expiry, kept for NO_EXP_KEEP_MS); otherwise it is
     * clamped to [0, MAX_KEEP_MS].
     */
    @Synchronized
    fun dismiss(lane: String, scope: String, id: String, rev: Int, msLeft: Long?) {
        // A negative or zero msLeft gives until == now, which the next trim removes at once.
        val keep = if (msLeft == null) NO_EXP_KEEP_MS
            else minOf(maxOf(msLeft, 0L), MAX_KEEP_MS)
        val key = key(lane, scope, id)
        val until = nowMs() + keep
        // Repeat dismissals keep the higher rev and the later expiry, never lowering either.
        val e = entries.firstOrNull { it.lane == lane && it.key == key }
        if (e != null) {
            e.rev = maxOf(e.rev, rev)
            e.until = maxOf(e.until, until)
            entries.remove(e)
            entries.add(e) // refresh recency for the LRU cap
        } else {
            entries.add(Entry(lane, key, rev, until))
        }
        trim()
        persist()
    }

    /**
     * True when a message for this key has the same or an older rev than a
     * confirmed dismissal.
     */
    @Synchronized
    fun isDismissed(lane: String, scope: String, id: String, rev: Int): Boolean {
        // Trim first so an expired record never counts as dismissed.
        trim()
        val key = key(lane, scope, id)
        val e = entries.firstOrNull { it.lane == lane && it.key == key } ?: return false
        // A newer rev than the recorded one is shown again.
        return rev <= e.rev
    }

    private fun key(lane: String, scope: String, id: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        val h = d.digest("$lane|$scope|$id".toByteArray(Charsets.UTF_8))
        // 8 digest bytes become 16 hex chars, matching the length check in load().
        return h.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Lane-scoped clear. */
    @Synchronized
    fun clear(lane: String) {
        entries.removeAll { it.lane == lane }
        persist()
    }

    companion object {
        /** ~31 days. */
        const val MAX_KEEP_MS = 31 * 24 * 3_600_000L
        /** Fixed bound for "no expiry" dismissals. */
        const val NO_EXP_KEEP_MS = 24 * 3_600_000L
        /** Overall cap. */
        const val MAX_ENTRIES = 200

        @Volatile private var inst: DismissLedger? = null

        /**
         * Double-checked locking, so only one instance is built even when first calls race.
         */
        fun get(ctx: Context): DismissLedger {
            inst?.let { return it }
            synchronized(this) {
                inst?.let { return it }
                return DismissLedger(PrefsLedgerStore(ctx)).also { inst = it }
            }
        }

        /** Tests: drop the singleton so each case loads from a fresh store. */
        fun resetForTests() { inst = null }
    }
}
