package com.melsavo.os

/** Label/icon mapping for the Home network indicator. Without validated internet it reports
 *  "No internet"; otherwise it names the transport. */
object HomeNet {
    fun spec(type: String, validated: Boolean): Pair<String, String> = when {
        // The validation check comes first, so unvalidated Wi-Fi still reports "No internet".
        !validated || type == "None" -> "No internet" to "wifi"
        type == "Wi-Fi" -> "Wi-Fi" to "wifi"
        type == "Ethernet" -> "Ethernet" to "network"
        else -> "Internet" to "internet"
    }
}
