package com.melsavo.os

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Helpers for the separate cleaner app ("iCleaner"): checks whether it is installed,
 * starts its CleanNow screen, or opens it through [AppGuard].
 */
object Secondary {

    /** Package id of the cleaner app. */
    const val CLEANER = "com.melsavo.cleaner"

    /** Activity in [CLEANER] that runs a clean right away. */
    const val CLEAN_NOW = "com.melsavo.cleaner.CleanNowActivity"

    /**
     * Counts as installed only when the package has a launch intent, leanback first and then the
     * regular one. Any PackageManager exception reads as not installed.
     */
    fun installed(ctx: Context, pkg: String): Boolean = try {
        val pm = ctx.packageManager
        (pm.getLeanbackLaunchIntentForPackage(pkg) ?: pm.getLaunchIntentForPackage(pkg)) != null
    } catch (e: Exception) { false }

    /** Opens [pkg] through [AppGuard], or shows a toast when it is not installed. */
    fun open(a: Activity, pkg: String, label: String): Boolean {
        if (!installed(a, pkg)) {
            Toast.makeText(a, notInstalledMessage(label), Toast.LENGTH_LONG).show()
            return false
        }
        AppGuard.launch(a, pkg, label)
        return true
    }

    fun notInstalledMessage(label: String): String =
        trf("%s is a separate app and is not installed on this device", label)

    /**
     * Starts the cleaner's CleanNow screen. When the cleaner is PIN-protected, or the
     * direct start fails, it falls back to [normalOpen].
     */
    fun cleanNow(
        a: Activity,
        label: String = "Cleaner",
        isInstalled: Boolean = installed(a, CLEANER),
        pinRequired: Boolean = AppGuard.requiresPin(a, CLEANER),
        start: (Intent) -> Unit = { a.startActivity(it) },
        normalOpen: () -> Unit = { AppGuard.launch(a, CLEANER, label) },
    ): Boolean {
        if (!isInstalled) {
            Toast.makeText(a, notInstalledMessage(label), Toast.LENGTH_LONG).show()
            return false
        }
        // A direct component start would not go through AppGuard, so a PIN-protected cleaner is
        // opened the normal way instead.
        if (pinRequired) {
            normalOpen()
            return true
        }
        return try {
            start(
                Intent()
                    .setComponent(ComponentName(CLEANER, CLEAN_NOW))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            normalOpen()
            // The cleaner was still opened normally, but false tells the caller the CleanNow
            // screen itself did not start.
            false
        }
    }

    /** Remote variant of [cleanNow]: returns "ok" or a short reason why it could not start. */
    fun cleanNowRemote(
        ctx: Context,
        isInstalled: Boolean = installed(ctx, CLEANER),
        pinRequired: Boolean = AppGuard.requiresPin(ctx, CLEANER),
        start: (Intent) -> Unit = { ctx.startActivity(it) },
    ): String {
        // Only "ok" means the screen was started. Unlike cleanNow, nothing is opened as a fallback
        // here.
        if (!isInstalled) return "iCleaner is not installed on the TV"
        if (pinRequired) return "iCleaner is locked with a PIN. Open it on the TV."
        return try {
            // ctx may be a non-Activity Context, and starting an activity from one requires
            // FLAG_ACTIVITY_NEW_TASK.
            start(
                Intent()
                    .setComponent(ComponentName(CLEANER, CLEAN_NOW))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            "ok"
        } catch (e: Exception) {
            "could not start iCleaner"
        }
    }
}
