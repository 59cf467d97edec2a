package com.melsavo.os

/**
 * Result of one Internet speed + ping measurement. [latencyMs] is round-trip time,
 * [mbps] the download throughput; both null when the test failed and [error] is set.
 */
data class SpeedResult(
    val latencyMs: Long?,
    val mbps: Double?,
    val error: String?,
)
