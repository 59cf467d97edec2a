package com.melsavo.os

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Reports whether the active network has internet capability.
 *  Fails open: a throwing probe answers true. */
object NetGate {
    fun up(c: Context): Boolean = try {
        (c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).run {
            // No active network or null capabilities gives false. Only an exception answers true.
            getNetworkCapabilities(activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
    } catch (_: Exception) { true }
}
