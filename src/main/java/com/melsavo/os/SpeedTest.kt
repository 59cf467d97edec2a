package com.melsavo.os

import java.net.HttpURLConnection
import java.net.URL

/**
 * Measures ping + download speed with plain HTTP GETs against the given endpoints.
 *
 * BLOCKING — callers own the threading. The download is bounded by [run]'s maxBytes
 * and maxMs so a dead or slow network can't hang it.
 */
object SpeedTest {

    fun run(
        pingUrl: String,
        downloadUrl: String,
        maxBytes: Long = 8_000_000,
        maxMs: Long = 8_000,
    ): SpeedResult {
        return try {
            // 1) Ping — time a small fetch.
            val t0 = System.nanoTime()
            (URL(pingUrl).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000; readTimeout = 5000; requestMethod = "GET"
                // Reading responseCode forces the request. Latency therefore includes connection
                // setup and response headers.
                responseCode; disconnect()
            }
            val latency = (System.nanoTime() - t0) / 1_000_000

            // 2) Download — read up to maxBytes or until the deadline.
            val started = System.nanoTime()
            var total = 0L
            (URL(downloadUrl).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000; readTimeout = 5000
                inputStream.use { ins ->
                    val buf = ByteArray(65536)
                    // total can pass maxBytes by up to one 65536-byte buffer.
                    while (total < maxBytes) {
                        // The deadline is checked only between reads, so one read can still block
                        // up to the 5000 ms readTimeout past maxMs.
                        if ((System.nanoTime() - started) / 1_000_000 >= maxMs) break
                        val n = ins.read(buf)
                        if (n < 0) break
                        total += n
                    }
                }
                disconnect()
            }
            val sec = (System.nanoTime() - started) / 1e9
            // Example: 8,000,000 bytes in 4 s is 64,000,000 bits / 4 / 1e6 = 16 Mbps. The time
            // includes connecting.
            val mbps = if (sec > 0 && total > 0) (total * 8) / sec / 1_000_000.0 else null
            SpeedResult(latency, mbps, null)
        } catch (e: Exception) {
            SpeedResult(null, null, "${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    /** Buckets a result into a short label. */
    fun quality(r: SpeedResult): String = when {
        r.error != null || r.mbps == null || r.latencyMs == null -> "Unavailable"
        // Both thresholds must hold. For example, 50 Mbps at 150 ms is only "Fair".
        r.mbps >= 25 && r.latencyMs < 100 -> "Good"
        r.mbps >= 5 && r.latencyMs < 250 -> "Fair"
        else -> "Poor"
    }
}
