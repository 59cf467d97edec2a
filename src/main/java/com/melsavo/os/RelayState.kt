package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

/**
 * Relay pairing and link state, kept in private preferences so it outlives the process. Every
 * setter writes with apply(), so the write lands on disk in the background.
 */
class RelayState(ctx: Context) {
    /**
     * The application context is used so this object never holds on to an activity.
     */
    private val prefs: SharedPreferences = ctx.applicationContext.getSharedPreferences("relay_state", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }
    var deviceId: String
        get() = prefs.getString("device_id", "") ?: ""
        set(v) { prefs.edit().putString("device_id", v).apply() }
    var uid: String
        get() = prefs.getString("uid", "") ?: ""
        set(v) { prefs.edit().putString("uid", v).apply() }
    var linkCode: String
        get() = prefs.getString("link_code", "") ?: ""
        set(v) { prefs.edit().putString("link_code", v).apply() }
    /**
     * Stored cut to 80 characters, so a read never returns a longer value.
     */
    var account: String
        get() = prefs.getString("account", "") ?: ""
        set(v) { prefs.edit().putString("account", v.take(80)).apply() }
    var lastError: String
        get() = prefs.getString("last_error", "") ?: ""
        set(v) { prefs.edit().putString("last_error", v).apply() }
    /**
     * Wall-clock milliseconds, checked against System.currentTimeMillis() in liveCode(). 0 means
     * no expiry is set.
     */
    var linkExpiresAt: Long
        get() = prefs.getLong("link_exp", 0L)
        set(v) { prefs.edit().putLong("link_exp", v).apply() }
    // A pairing is currently waiting for approval on the page.
    var linking: Boolean
        get() = prefs.getBoolean("linking", false)
        set(v) { prefs.edit().putBoolean("linking", v).apply() }

    // The relay is currently connected.
    var connected: Boolean
        get() = prefs.getBoolean("connected", false)
        set(v) { prefs.edit().putBoolean("connected", v).apply() }

    // Set when the owner removed this TV.
    var optOut: Boolean
        get() = prefs.getBoolean("opt_out", false)
        set(v) { prefs.edit().putBoolean("opt_out", v).apply() }

    var autoNextAt: Long
        get() = prefs.getLong("auto_next", 0L)
        set(v) { prefs.edit().putLong("auto_next", v).apply() }

    var autoFails: Int
        get() = prefs.getInt("auto_fails", 0)
        set(v) { prefs.edit().putInt("auto_fails", v).apply() }

    // The link code while a pairing is live and not expired, else blank.
    fun liveCode(now: Long = System.currentTimeMillis()): String =
        if (linking && LinkLive.active() && linkExpiresAt > now) linkCode else ""
    // A pairing that is no longer live leaves its scratch fields behind; wipe them
    // so the next open does not show a dead code.
    fun clearStaleLink() {
        // Only runs while linking is set. A pairing that LinkLive still reports active is left
        // alone.
        if (linking && !LinkLive.active()) { linking = false; linkCode = ""; linkExpiresAt = 0L }
    }

    /**
     * Order matters. A switched-off relay reads OFF even while paired. An empty device id reads as
     * unlinked even if connected is still set.
     */
    fun status(): RelayStatus = when {
        !enabled -> RelayStatus.OFF
        deviceId.isEmpty() -> if (linking) RelayStatus.LINKING else RelayStatus.NOT_LINKED
        connected -> RelayStatus.CONNECTED
        else -> RelayStatus.LINKED
    }

    fun onDisconnected() { connected = false }

    /**
     * The signer is deleted before the preferences are touched. All fields then go in one edit, so
     * they are cleared together.
     */
    fun removeTv(signer: RelaySigner) {
        signer.delete()
        // Forgets the pairing and opts out; the feature toggle is left as it is.
        prefs.edit().putBoolean("opt_out", true)
            .remove("device_id").remove("uid").remove("account").remove("link_code").remove("link_exp")
            .putBoolean("linking", false).putBoolean("connected", false).apply()
    }

    // The relay is off. Drop the toggle and the connection and linking flags
    // together. The account pairing is kept for the next switch-on.
    fun switchOff() {
        enabled = false
        connected = false
        linking = false
    }

    /**
     * The text is passed through tr(), so it follows the UI language.
     */
    fun label(): String = tr(when (status()) {
        RelayStatus.OFF -> "Internet remote: off (select to turn on)"
        RelayStatus.NOT_LINKED -> "Internet remote: on, not linked yet"
        RelayStatus.LINKING -> "Internet remote: waiting for approval on the page"
        RelayStatus.LINKED -> "Internet remote: linked, connecting"
        RelayStatus.CONNECTED -> "Internet remote: linked and connected"
    })
}

// Readable text for an error the relay reported.
fun relayErrorLabel(e: String): String = tr(when (e) {
    "too many tries" -> "Too many tries, wait a few minutes"
    "code expired" -> "Link code expired, switch on again to get a new one"
    "" -> ""
    else -> "Link failed, please try again"
})
