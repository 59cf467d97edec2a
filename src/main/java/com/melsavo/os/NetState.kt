/*
 * Network snapshot, where a null field means the value was unavailable.
 */
package com.melsavo.os

data class NetState(
    val type: String, val ip: String?, val gateway: String?,
    val dns: List<String>, val ssid: String?, val linkMbps: Int?,
    val rssiDbm: Int?, val validated: Boolean
)
