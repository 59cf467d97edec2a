package com.melsavo.os

/**
 * Bounds concurrent connections: at most [max] in total and [perIp] per
 * source IP.
 */
class ConnLimiter(private val max: Int, private val perIp: Int) {
    private var total = 0
    private val countsByIp = HashMap<String, Int>()

    @Synchronized
    fun tryAcquire(ip: String): Boolean {
        if (total >= max) return false
        val n = countsByIp[ip] ?: 0
        if (n >= perIp) return false
        countsByIp[ip] = n + 1
        total++
        return true
    }

    /** Must be called exactly once per successful [tryAcquire]. */
    @Synchronized
    fun release(ip: String) {
        // A release for an IP with no count returns without changing total, so a stray release
        // cannot push total below zero.
        val n = countsByIp[ip] ?: return
        if (n <= 1) countsByIp.remove(ip) else countsByIp[ip] = n - 1
        total--
    }

    @Synchronized
    fun total(): Int = total
}
