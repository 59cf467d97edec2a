package com.melsavo.os

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Fire-and-forget "linked account changed" signal to the iPTV app: an explicit broadcast
 * to its AccountStateReceiver, guarded by the IPTV_CONTROL permission.
 */
object AccountSignal {
    const val ACTION = "com.melsavo.os.ACCOUNT_STATE_CHANGED"
    const val RECEIVER = "com.melsavo.iptv.AccountStateReceiver"
    const val IPTV_PKG = "com.melsavo.iptv"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"

    /**
     * Naming the component makes the broadcast explicit, so only that receiver in the iPTV package
     * gets it.
     */
    fun intent(): Intent = Intent(ACTION).setComponent(ComponentName(IPTV_PKG, RECEIVER))

    /** Explicit, iPTV-only ping. Any exception from sending is swallowed. */
    fun send(ctx: Context) {
        // The receiving app must hold IPTV_CONTROL to be delivered this broadcast.
        try { ctx.sendBroadcast(intent(), PERMISSION) } catch (_: Exception) {}
    }
}
