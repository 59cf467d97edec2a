/*
 * Finds installed apps that can open video and launches a preferred one. find builds the list,
 * default picks from it, and open launches that pick through AppGuard.
 */
package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.content.Intent

// ============ MEDIA PLAYERS ============
object MediaPlayers {
    const val DEFAULT_PKG = "org.videolan.vlc"
    fun find(ctx: Context): List<AppEntry> {
        // If the package query throws, the set is empty, so find returns an empty list instead of
        // failing.
        val ids = try {
            val q = Intent(Intent.ACTION_VIEW).setType("video/*")
            ctx.packageManager.queryIntentActivities(q, 0)
                .map { it.activityInfo.packageName }.toSet()
        } catch (_: Exception) { emptySet<String>() }
        return AppRepository.installed(ctx).filter { it.pkg in ids }
    }
    /**
     * Without DEFAULT_PKG, labels are compared lowercased with ties broken by package, so "mpv"
     * sorts before "MX Player".
     */
    fun default(apps: List<AppEntry>): AppEntry? =
        apps.find { it.pkg == DEFAULT_PKG } ?: apps.sortedWith(compareBy({ it.label.lowercase() }, { it.pkg })).firstOrNull()
    // Launches the preferred player through AppGuard; does nothing when no player is available.
    fun open(a: Activity, apps: List<AppEntry>) {
        val t = default(apps) ?: return
        AppGuard.launch(a, t.pkg, t.label)
    }
}
