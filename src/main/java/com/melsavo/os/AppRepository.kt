package com.melsavo.os

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Lists the apps the user can launch: TV (leanback) launcher entries and
 * regular launcher entries, deduplicated by package and sorted by label.
 * Never writes to PackageManager.
 */
object AppRepository {

    /**
     * Results are freshly queried on every call; nothing is cached, so installs and removals show
     * up the next time the list is built.
     */
    fun installed(ctx: Context): List<AppEntry> {
        val pm = ctx.packageManager
        // TV apps first, then generic launcher apps so the list is never
        // empty on a phone/emulator. Dedup by package.
        val categories = listOf(Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)
        // Shared across both categories, so an app with TV and phone entries appears once, with
        // the label and icon of its leanback entry, since that category is queried first.
        val seen = HashSet<String>()
        val out = ArrayList<AppEntry>()
        for (cat in categories) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(cat)
            val resolved = pm.queryIntentActivities(intent, 0)
            for (ri in resolved) {
                val pkg = ri.activityInfo.packageName
                if (pkg == ctx.packageName) continue   // skip our own launcher entry
                // add() returns false for a package already seen; only the first resolved activity
                // of a package is kept.
                if (!seen.add(pkg)) continue
                val label = ri.loadLabel(pm).toString()
                val icon = runCatching { ri.loadIcon(pm) }.getOrNull()   // icon may be absent — non-fatal
                out.add(AppEntry(label, pkg, icon))
            }
        }
        // Lowercasing makes the order case-insensitive; sortedBy is stable, so equal labels keep
        // their query order.
        return out.sortedBy { it.label.lowercase() }
    }

    /**
     * The app list to display, with the active profile applied (Pro only).
     */
    fun visible(ctx: Context): List<AppEntry> =
        ProfileFilter.apply(
            installed(ctx),
            { it.pkg },
            ProfileStore(ctx).active(),
            ProStore(ctx).has(ProFeature.Profiles)
        )

    /** Launch an app. Returns false if it couldn't be opened — never crashes.
     *  If the app is PIN-locked, this REFUSES and returns false. A user holding
     *  the PIN passes [authorized]=true (after `AppGuard` verifies it) to open it. */
    fun launch(ctx: Context, pkg: String, authorized: Boolean = false): Boolean {
        // The lock is checked before any intent is resolved, so a locked app and an unlaunchable
        // app both return false.
        if (!authorized && AppGuard.requiresPin(ctx, pkg)) return false
        val pm = ctx.packageManager
        // The TV entry point wins; the phone launch intent is used only when the app has none.
        val intent = pm.getLeanbackLaunchIntentForPackage(pkg)
                     ?: pm.getLaunchIntentForPackage(pkg)
        if (intent == null) return false
        return try {
            // NEW_TASK lets this start from a context that is not an Activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: Exception) { false }        // e.g. disabled/currently-updating app
    }

    /** The package that handles a settings screen (e.g. Settings.ACTION_DISPLAY),
     *  or null if none resolves. */
    fun settingsPackage(ctx: Context, action: String): String? = try {
        Intent(action).resolveActivity(ctx.packageManager)?.packageName
    } catch (_: Exception) { null }   // a broken setting is just a no-op, never a crash

    /**
     * Open a settings screen. The TARGET APP is the guard's subject: if it is
     * PIN-locked and [authorized] is false, this refuses and returns false.
     * Returns false as well when the screen can't be opened — never crashes.
     */
    fun openSettings(ctx: Context, action: String = Settings.ACTION_SETTINGS,
                     authorized: Boolean = false): Boolean {
        if (!authorized) {
            // The lock is keyed on whichever package resolves the action; with no resolver there
            // is nothing to check.
            val pkg = settingsPackage(ctx, action)
            if (pkg != null && AppGuard.requiresPin(ctx, pkg)) return false
        }
        return try { ctx.startActivity(
            Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (e: Exception) { false }
    }
}
