/*
 * Fixed-window rate limiter that allows each IP at most max calls per windowMs, tracked in a map
 * capped at maxIps entries.
 */
package com.melsavo.os

class IpRate(
    private val max: Int,
    internal val windowMs: Long = 60_000L,
    private val maxIps: Int = 256,

    private val failClosed: Boolean = true,
) {
    private val ipHits = HashMap<String, LongArray>() // [windowStartMs, count]
    @Synchronized
    fun allow(ip: String, now: Long): Boolean {
        // A new IP arriving at capacity first purges expired windows; if the map is still full,
        // failClosed rejects it, otherwise the entry with the oldest window start is evicted.
        if (!ipHits.containsKey(ip) && ipHits.size >= maxIps) {
            ipHits.entries.removeAll { (now - it.value[0]) >= windowMs }
            if (ipHits.size >= maxIps) {
                if (failClosed) return false
                val oldest = ipHits.entries.minByOrNull { it.value[0] }
                if (oldest != null) ipHits.remove(oldest.key)
            }
        }
        val hit = ipHits.getOrPut(ip) { longArrayOf(now, 0L) }
        // A clock that moves backwards also restarts the window.
        if ((now - hit[0]) >= windowMs || now < hit[0]) {
            hit[0] = now; hit[1] = 0L
        }
        if (hit[1] >= max) return false
        hit[1]++
        return true
    }
}
