/*
 * Tracks pairing failures and pairing starts per IP, and locks an IP for lockMs once either count
 * passes its limit within its window. entry() keeps the map in recency order and evicts the least
 * recently touched IP beyond maxIps. Callers pass the current time, and ok() forgets an IP
 * entirely.
 */
package com.melsavo.os

// pair surface abuse limiter. All state in memory, bounded by maxIps.
class PairFailLimiter(
    private val failLimit: Int = 10,
    private val lockMs: Long = 60_000L,
    private val decayMs: Long = 10 * 60_000L,
    private val startLimit: Int = 10,
    private val startWindowMs: Long = 60_000L,
    private val maxIps: Int = 64,
) {
    private class LimiterEntry {
        var lockedUntil = 0L
        val fails = ArrayDeque<Long>()
        val starts = ArrayDeque<Long>()
    }

    private val entries = LinkedHashMap<String, LimiterEntry>()

    private fun entry(ip: String): LimiterEntry {
        val e = entries.remove(ip) ?: LimiterEntry()
        entries[ip] = e // move to end (most recent)
        while (entries.size > maxIps) entries.remove(entries.keys.first())
        return e
    }

    private fun prune(q: ArrayDeque<Long>, now: Long, span: Long) {
        // Drops timestamps at least span old from the front, which assumes callers pass
        // non-decreasing now values.
        while (q.isNotEmpty() && now - q.first() >= span) q.removeFirst()
    }

    @Synchronized
    fun locked(ip: String, now: Long): Boolean {
        val e = entries[ip] ?: return false
        // A lockedUntil of 0 means no lock, so the 1..now range clears only locks that were set
        // and have now expired.
        if (e.lockedUntil in 1..now) e.lockedUntil = 0L // expired lock is cleared
        return e.lockedUntil > now
    }

    @Synchronized
    fun lockedMs(ip: String, now: Long): Long = entries[ip]?.let { maxOf(0L, it.lockedUntil - now) } ?: 0L

    @Synchronized
    fun fail(ip: String, now: Long) {
        val e = entry(ip)
        prune(e.fails, now, decayMs)
        e.fails.addLast(now)
        // Uses >=, so with failLimit 10 the tenth failure within decayMs sets the lock.
        if (e.fails.size >= failLimit) {
            e.lockedUntil = now + lockMs
            e.fails.clear()
        }
    }

    @Synchronized
    fun start(ip: String, now: Long) {
        val e = entry(ip)
        prune(e.starts, now, startWindowMs)
        e.starts.addLast(now)
        // Uses >, so with startLimit 10 the eleventh start within startWindowMs sets the lock.
        if (e.starts.size > startLimit) {
            e.lockedUntil = now + lockMs
            e.starts.clear()
        }
    }

    @Synchronized
    fun ok(ip: String) { entries.remove(ip) }

    @Synchronized
    fun size(): Int = entries.size
}
