/*
 * Reads a one-time NetState of the active network: transport type, addresses, DNS, system
 * validation and, on Wi-Fi only, SSID, speed and signal.
 */
package com.melsavo.os

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address

object NetInfo {
    fun read(ctx: Context): NetState {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, returns "None", null fields, empty DNS and not validated.
        val an = cm.activeNetwork ?: return NetState("None", null, null, emptyList(), null, null, null, false)
        val nc = cm.getNetworkCapabilities(an)
        val lp = cm.getLinkProperties(an)
        // Check order sets priority, so a network with both Ethernet and Wi-Fi transports reports
        // "Ethernet".
        val type = when {
            nc == null -> "None"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Other"
        }
        // Skips IPv6 entries and takes the first IPv4 address, or null.
        val ip = lp?.linkAddresses?.mapNotNull { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
        val gateway = lp?.routes?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
        val dns = lp?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()
        var ssid: String? = null
        var linkMbps: Int? = null
        var rssi: Int? = null
        if (type == "Wi-Fi") {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // For any type other than Wi-Fi, ssid, linkMbps and rssi stay null.
            wm?.connectionInfo?.let { ci ->
                ssid = ci.ssid?.trim('"')?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
                linkMbps = ci.linkSpeed.takeIf { it > 0 }
                // A link speed of zero or less, or an RSSI at or below -127, becomes null.
                rssi = ci.rssi.takeIf { it > -127 }
            }
        }
        val validated = nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        return NetState(type, ip, gateway, dns, ssid, linkMbps, rssi, validated)
    }
}
