package com.melsavo.os

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.Uri
import android.provider.Settings
import android.util.Log

/**
 * TV plumbing: resolve external intents before firing them, and scan the TvInput
 * framework.
 */
object TvActions {

    const val PLAY_STORE = "com.android.vending"
    const val ACTION_VIEW_INPUTS = "com.android.tv.action.VIEW_INPUTS"

    /**
     * Leanback launcher intent is tried first; a package with only a regular launcher still counts
     * as installed.
     */
    fun hasPlayStore(ctx: Context): Boolean = try {
        val pm = ctx.packageManager
        (pm.getLeanbackLaunchIntentForPackage(PLAY_STORE)
            ?: pm.getLaunchIntentForPackage(PLAY_STORE)) != null
    } catch (_: Exception) { false }

    /** TvInputInfo entries the OS knows about on this device, minus hidden ones. */
    fun inputs(ctx: Context): List<TvInputInfo> {
        val tm = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
            ?: return emptyList()
        return try {
            tm.tvInputList.filter { input ->
                // An input whose hidden state can't be read counts as visible
                try { !input.isHidden(ctx) } catch (_: Exception) { true }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** All HDMI inputs the OS knows about, hidden ones included. */
    fun hdmiInputs(ctx: Context): List<TvInputInfo> {
        val tm = ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager
            ?: return emptyList()
        return try {
            // Unlike hdmiRowInputs, this does not go through inputs(), so hidden HDMI inputs stay
            // in the list.
            tm.tvInputList.filter { it.type == TvInputInfo.TYPE_HDMI }
        } catch (_: Exception) { emptyList() }
    }

    fun hdmiRowInputs(ctx: Context): List<TvInputInfo> =
        inputs(ctx).filter { isHdmiType(it.type) }

    fun isHdmiType(type: Int): Boolean =
        type == TvInputInfo.TYPE_HDMI

    /**
     * A label that is null, blank or fails to load falls back to the input id, so the result is
     * never blank.
     */
    fun inputLabel(ctx: Context, i: TvInputInfo): String =
        (try { i.loadLabel(ctx)?.toString().orEmpty() } catch (_: Exception) { "" })
            .ifBlank { i.id }

    /**
     * Connection state via android.media.tv.TvInputManager.getInputState (API 21+).
     * Framework constants: STATE_CONNECTED=0, STATE_CONNECTED_STANDBY=1, STATE_DISCONNECTED=2.
     * Returns null for any other state or when the query fails — caller decides how to render.
     */
    fun inputConnected(ctx: Context, i: TvInputInfo): Boolean? = try {
        val tm = ctx.getSystemService(Context.TV_INPUT_SERVICE)
            as TvInputManager
        when (tm.getInputState(i.id)) {
            TvInputManager.INPUT_STATE_CONNECTED,
            TvInputManager.INPUT_STATE_CONNECTED_STANDBY -> true
            TvInputManager.INPUT_STATE_DISCONNECTED -> false
            else -> null
        }
    } catch (_: Exception) { null }

    /** First PIN-locked candidate, skipping our own package and the authorized one. */
    fun lockedAmong(
        candidates: Collection<String>,
        self: String,
        authorized: String?,
        isLocked: (String) -> Boolean
    ): String? =
        candidates.firstOrNull { it != self && it != authorized && isLocked(it) }

    /**
     * Resolves the handler and checks it for a PIN lock before startActivity. An authorized
     * package is targeted directly when it is the handler or one of a chooser's candidates.
     */
    private fun startResolved(
        ctx: Context,
        intent: Intent,
        tag: String,
        refuseSelf: Boolean,
        authorizedPkg: String?
    ): Boolean {
        val resolved = intent.resolveActivity(ctx.packageManager)
        // No handler: lockedPkg stays unset, so the PIN wrappers call their fail callback rather
        // than asking for a PIN.
        if (resolved == null) { HdmiDiag.note("$tag:none"); return false }
        // refuseSelf keeps the intent from resolving back into this app; openInput then uses its
        // own view instead.
        if (refuseSelf && resolved.packageName == ctx.packageName) { HdmiDiag.note("$tag:self"); return false }
        // This resolves a second time so that a chooser's candidates are checked as well. The
        // authorized package is skipped, so a relaunch after a PIN passes.
        val locked = lockedHandler(ctx, intent, authorizedPkg)
        if (locked != null) {
            // The PIN wrappers read lockedPkg after a false return to decide whether to ask for a
            // PIN.
            HdmiDiag.lockedPkg = locked
            HdmiDiag.note("$tag-locked:$locked")
            return false
        }
        HdmiDiag.note("$tag:${resolved.packageName}")
        // setPackage on a copy targets the authorized package directly, so a chooser cannot hand
        // the intent to another, unchecked candidate.
        val target = if (authorizedPkg != null && (resolved.packageName == authorizedPkg ||
                (isChooser(resolved.packageName, resolved.className) &&
                    candidatePackages(ctx, intent, resolved.packageName, resolved.className)
                        .contains(authorizedPkg)))
        ) Intent(intent).setPackage(authorizedPkg) else intent
        // May throw; every caller wraps startResolved in try/catch and returns false.
        ctx.startActivity(target)
        return true
    }

    /**
     * A resolution to the "android" package or to a resolver or chooser class means the user still
     * picks the handler.
     */
    fun isChooser(resolvedPkg: String, resolvedClass: String?): Boolean =
        resolvedPkg == "android" || (resolvedClass != null &&
            (resolvedClass.endsWith("ResolverActivity") || resolvedClass.endsWith("ChooserActivity")))

    /** Packages that could end up handling the intent: every match when a chooser resolves it. */
    fun candidatePackages(
        ctx: Context,
        intent: Intent,
        resolvedPkg: String,
        resolvedClass: String?
    ): Collection<String> {
        if (!isChooser(resolvedPkg, resolvedClass)) return listOf(resolvedPkg)
        // Insertion order keeps the resolved package first, and the set drops duplicates, so
        // lockedAmong checks each package once. Example: resolver "android" with matches a, b, a
        // gives [android, a, b].
        val set = LinkedHashSet<String>()
        set.add(resolvedPkg)
        try {
            for (info in ctx.packageManager.queryIntentActivities(intent, 0)) {
                set.add(info.activityInfo.packageName)
            }
        } catch (_: Exception) { }
        return set
    }

    /** First PIN-locked package among the intent's possible handlers, or null. */
    fun lockedHandler(ctx: Context, intent: Intent, authorizedPkg: String? = null): String? {
        val resolved = try {
            intent.resolveActivity(ctx.packageManager)
        } catch (_: Exception) { null } ?: return null
        val candidates = candidatePackages(ctx, intent, resolved.packageName, resolved.className)
        return lockedAmong(candidates, ctx.packageName, authorizedPkg) { AppGuard.requiresPin(ctx, it) }
    }

    private fun sourceListIntent(): Intent =
        Intent(ACTION_VIEW_INPUTS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Package handling the source-list intent, unless it is ours or none. */
    fun sourceListHandler(ctx: Context): String? = try {
        sourceListIntent().resolveActivity(ctx.packageManager)?.packageName
            ?.takeIf { it != ctx.packageName }
    } catch (_: Exception) { null }

    /** Opens the input source list; a PIN-locked handler is asked for its PIN first. */
    fun openSourceListWithPin(a: Activity, onFail: () -> Unit) {
        // Clears any lockedPkg left by an earlier attempt, so a stale package cannot trigger a PIN
        // prompt.
        HdmiDiag.reset()
        if (openSourceListGo(a, null)) return
        val pkg = HdmiDiag.lockedPkg
        if (pkg == null) { onFail(); return }
        // After the PIN, the retry passes pkg as authorized, so lockedAmong skips it and
        // startResolved targets it directly.
        AppGuard.pinThen(a, "PIN for ${appLabel(a, pkg)}") {
            if (!openSourceListGo(a, pkg)) onFail()
        }
    }

    /** Readable application label for a package, or the package name itself. */
    fun appLabel(ctx: Context, pkg: String): String = try {
        ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }

    private fun openSourceListGo(a: Activity, authorizedPkg: String?): Boolean {
        return try {
            startResolved(a, sourceListIntent(), "source-list", true, authorizedPkg)
        } catch (err: Exception) { HdmiDiag.note("source-list-ex:${err.javaClass.simpleName}"); false }
    }

    /** Opens an input; a PIN-locked handler is asked for its PIN first. */
    fun openInputInfoWithPin(a: Activity, i: TvInputInfo, onFail: () -> Unit) {
        // openInputInfo resets HdmiDiag itself, so lockedPkg here only reflects this attempt.
        if (openInputInfo(a, i)) return
        val pkg = HdmiDiag.lockedPkg
        if (pkg == null) { onFail(); return }
        AppGuard.pinThen(a, "PIN for ${appLabel(a, pkg)}") {
            if (!openInputInfo(a, i, pkg)) onFail()
        }
    }

    /**
     * Pass-through inputs open through their channel URI; any other input opens
     * the TV provider's channel view.
     */
    fun openInputInfo(ctx: Context, i: TvInputInfo, authorizedPkg: String? = null): Boolean {
        HdmiDiag.reset()
        // Pass-through inputs go through openInput, which falls back to this app's own view. Other
        // inputs have no fallback.
        if (i.isPassthroughInput) return openInput(ctx, i.id, inputLabel(ctx, i), authorizedPkg)
        return try {
            val intent = Intent(Intent.ACTION_VIEW, TvContract.Channels.CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startResolved(ctx, intent, "tuner-view", false, authorizedPkg)
        } catch (err: Exception) { HdmiDiag.note("tuner-view-ex:${err.javaClass.simpleName}"); false }
    }

    fun openInput(ctx: Context, id: String, label: String = "", authorizedPkg: String? = null): Boolean {
        HdmiDiag.reset()
        if (openViaHandler(ctx, id, authorizedPkg)) return true
        if (HdmiDiag.lockedPkg != null) return false // a locked handler exists — PIN it, don't bypass with our fallback
        HdmiDiag.note("own-view")
        // Fallback: open OUR input view, bound to this input.
        return InputViewActivity.open(ctx, id, label)
    }

    /**
     * ACTION_VIEW on the pass-through channel URI, handled by whatever resolves it
     * other than this app. The handler is checked for a PIN lock before startActivity.
     */
    fun openViaHandler(ctx: Context, id: String, authorizedPkg: String? = null): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(id))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            startResolved(ctx, intent, "view", true, authorizedPkg)
        } catch (err: Exception) {
            HdmiDiag.note("view-ex:${err.javaClass.simpleName}")
            Log.w("TvActions", "ACTION_VIEW for pass-through input $id failed: ${err.javaClass.simpleName}")
            false
        }
    }

    /**
     * Opens the URL with whatever handles ACTION_VIEW for it.
     * A locked handler sets lockedPkg, as in openInput.
     */
    fun browse(ctx: Context, url: String = "https://www.google.com", authorizedPkg: String? = null): Boolean {
        return try {
            // Reset sits inside the try, so even an early throw leaves no stale lockedPkg for
            // browseWithPin.
            HdmiDiag.reset()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startResolved(ctx, intent, "browse", false, authorizedPkg)
        } catch (_: Exception) { false }
    }

    /** PIN-then-relaunch for the PIN-gated external intents — same inline fallback
     *  shape as openSourceListWithPin/openInputInfoWithPin. */
    fun browseWithPin(a: Activity, onNone: () -> Unit) {
        if (browse(a)) return
        val pkg = HdmiDiag.lockedPkg
        if (pkg == null) { onNone(); return }
        AppGuard.pinThen(a, "PIN for ${appLabel(a, pkg)}") { if (!browse(a, authorizedPkg = pkg)) onNone() }
    }

    fun languageSettings(ctx: Context): Boolean =
        AppRepository.openSettings(ctx, Settings.ACTION_LOCALE_SETTINGS)

    fun wifiSettings(ctx: Context): Boolean =
        AppRepository.openSettings(ctx, Settings.ACTION_WIFI_SETTINGS)

    fun settings(ctx: Context): Boolean =
        AppRepository.openSettings(ctx)
}
