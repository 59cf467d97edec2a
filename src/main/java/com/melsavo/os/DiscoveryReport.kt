/*
 * Holds counters from a discovery pass; plus combines two reports field by field, summing each
 * count and OR-ing usedAll, so several passes can be folded into one total.
 */
package com.melsavo.os

data class DiscoveryReport(
    val replies: Int = 0,
    val stMismatch: Int = 0,
    val nonLan: Int = 0,
    val descFailed: Int = 0,
    val notMediaServer: Int = 0,
    val noContentDirectory: Int = 0,
    val listed: Int = 0,
    val usedAll: Boolean = false,
) {
    operator fun plus(o: DiscoveryReport) = DiscoveryReport(
        replies + o.replies,
        stMismatch + o.stMismatch,
        nonLan + o.nonLan,
        descFailed + o.descFailed,
        notMediaServer + o.notMediaServer,
        noContentDirectory + o.noContentDirectory,
        listed + o.listed,
        usedAll || o.usedAll
    )
}
