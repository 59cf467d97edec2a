package com.melsavo.os

import android.app.Activity
import org.json.JSONObject

object RemoteScreens {
    val OPEN = setOf(
        "HomeActivity", "AppsActivity",
        "ChannelsActivity", "PlayerActivity", "PrayerActivity", "WorshipActivity", "DlnaViewActivity",
        "InputsActivity", "InputViewActivity", "LicensesActivity", "DlnaActivity", "GalleryActivity"
    )

    val BLOCKED = setOf(
        "PhoneWallpaperActivity",
        "RemoteSettingsActivity", "AccountActivity", "SettingsActivity", "AppLockActivity", "UpdateActivity",
        "ProfilesActivity", "StudioActivity", "AboutActivity", "CityActivity", "ConnectionActivity",
        "FoldersActivity", "MatchesPickerActivity", "AdhanActivity"
    )

    // Activities of this process are started but none is on top.
    object Transition

    // The top activity of this process, Transition between screens, or null
    // when nothing of this app is started.
    val defaultTop: () -> Any? = {
        val a = RemoteBus.top?.get()
        if (a != null) a else if (RemoteBus.started > 0) Transition else null
    }
    /**
     * These hooks can be swapped out. They are volatile, so other threads see a swap at once.
     */
    @Volatile var topObj: () -> Any? = defaultTop
    @Volatile var hasFocus: (Any) -> Boolean = { (it as? Activity)?.hasWindowFocus() ?: false }
    @Volatile var otherAppsAllowed: () -> Boolean = { false }

    /**
     * With no screen of this app started, the otherAppsAllowed hook decides. Between screens, keys
     * are refused. A screen not marked RemoteOpen allows keys only when homeOnly is set.
     */
    fun keysAllowed(homeOnly: Boolean = false): Boolean {
        val a = topObj() ?: return otherAppsAllowed()
        if (a === Transition) return false
        if (a !is RemoteOpen) return homeOnly
        return hasFocus(a) && !PinPromptGate.open() // never type into an open PIN prompt
    }

    // True when nothing of this app is in front.
    fun moduleFront(): Boolean = topObj() == null

    /**
     * A body that is not valid JSON is never taken as the home key.
     */
    fun isHomeKey(body: ByteArray): Boolean = try {
        val j = JSONObject(String(body, Charsets.UTF_8))
        j.optString("a") == "key" && j.optString("k") == "home"
    } catch (e: Exception) { false }

    // A key or pointer frame. A frame that cannot be parsed counts as one.
    fun isScreenInput(body: ByteArray): Boolean = try {
        val a = JSONObject(String(body, Charsets.UTF_8)).optString("a")
        a == "key" || a == "ptr"
    } catch (e: Exception) { true }
}
