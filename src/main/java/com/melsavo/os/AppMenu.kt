package com.melsavo.os

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings

/**
 * Decision logic for the per-app action menu, plus the safety guards for destructive actions.
 */
object AppMenu {
    enum class Kind { Open, Lock, RemoveLock, MoveToFolder, AppInfo, Uninstall }

    class Item(val kind: Kind, val needsPro: Boolean = false)

    /**
     * Rules:
     *  - Locker (Lock / RemoveLock) appears only for third-party apps (not ourselves, not
     *    the Settings shell), shown as RemoveLock if the app is already locked else Lock.
     *  - Move-to-folder is Pro-gated.
     *  - Uninstall never appears for ourselves, the Settings shell app or system apps.
     *  - Open and App info are always available.
     */
    fun items(
        pkg: String, selfPkg: String, settingsPkg: String?, isSystem: Boolean,
        pro: (ProFeature) -> Boolean, locked: Boolean,
    ): List<Item> {
        /**
         * settingsPkg may be null, and then only our own package counts as own.
         */
        val own = pkg == selfPkg || pkg == settingsPkg
        val out = mutableListOf<Item>()
        out += Item(Kind.Open)
        if (!own) {
            // RemoveLock never needs Pro, so a lock can still be removed while Pro is inactive.
            out += if (locked) Item(Kind.RemoveLock) else Item(Kind.Lock, needsPro = !pro(ProFeature.AppLock))
            out += Item(Kind.MoveToFolder, needsPro = !pro(ProFeature.Folders))
        }
        out += Item(Kind.AppInfo)
        if (!own && !isSystem) out += Item(Kind.Uninstall)
        return out
    }

    /**
     * NEW_TASK lets these intents start from a context that is not an activity.
     */
    fun uninstallIntent(pkg: String) =
        Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun infoIntent(pkg: String) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** True if the installed package is a system app (guards uninstall). */
    fun isSystem(ctx: Context, pkg: String): Boolean = try {
        (ctx.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM) != 0
    } catch (e: Exception) { true }   // unknown → treat as system (no uninstall)

    /**
     * Needs at least two dot-separated parts, and the first part must start with a letter.
     * "com.a1" and "a.1" match, while "app" and "1a.b" do not.
     */
    fun validPkg(p: String) = p.matches(Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$"))
}
