package com.melsavo.os

import android.content.Context

// The writers of the "enabled" and "touchpad" settings in [WebRemotePrefs].
object WebRemote {
    fun setEnabled(ctx: Context, on: Boolean) {
        WebRemotePrefs(ctx).enabled = on
        // Enabling changes nothing else, so the touchpad stays off until setTouchpad turns it on
        // again.
        if (!on) {
            // Turning the remote off also stops the sleep timer, the touchpad and web pairings.
            SleepTimer.cancel()
            WebRemotePrefs(ctx).touchpad = false
            PairStore(ctx).removeWeb()
        }
    }

    fun setTouchpad(ctx: Context, on: Boolean) {
        // The touchpad can only be switched on while the remote is enabled.
        WebRemotePrefs(ctx).touchpad = on && WebRemotePrefs(ctx).enabled
    }
}
