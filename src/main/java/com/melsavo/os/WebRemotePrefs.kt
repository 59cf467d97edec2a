package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

// The web remote settings: enabled and touchpad.
class WebRemotePrefs(ctx: Context) {
    /**
     * Uses the application context so no Activity is held. apply() writes to disk in the
     * background, but later reads see the new value at once.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("webremote", Context.MODE_PRIVATE)
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }
    // Clamped on read: touchpad can never read as on while the remote is off.
    var touchpad: Boolean
        get() = enabled && prefs.getBoolean("touchpad", false)
        set(v) { prefs.edit().putBoolean("touchpad", v).apply() }
}
