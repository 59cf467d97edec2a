/*
 * Carries out remote-control commands on the TV. Keys and pointer moves are first offered to the
 * IPTV, Cleaner and Radio bridges, but only while none of this launcher's activities is on top.
 * Otherwise they are handled locally, through RemoteNav and Pointer inside the top activity or
 * through the accessibility service over other apps. Work on the UI goes through onMain. Launch,
 * IPTV, cleaning and picker commands go through ForegroundGate.guardedOnTv, which takes a check
 * that yields a refusal text or null, plus the action to run.
 */
package com.melsavo.os

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Acts on the TV for remote commands. Window/context work is posted to the main looper and the
 * call blocks for at most three seconds before reporting "timeout".
 */
class AndroidSink(private val ctx: Context) : CommandSink {

    private val main = Handler(Looper.getMainLooper())

    /**
     * Each new sink overwrites the shared ForegroundGate callback, so the most recently built
     * instance is the one in use; the callback is true only when the bridge answers exactly "ok".
     */
    init {
        // Remote Home key for ForegroundGate, routed through IptvBridge.
        ForegroundGate.iptvHome = { IptvBridge.input(ctx, "key", "home", null, 0f, 0f) == "ok" }
    }

    /**
     * Called on the main thread, f runs directly, because posting and then waiting there would
     * block the looper and always end in "timeout". Only the posted path turns exceptions into
     * "error: Name"; on the direct path they propagate.
     */
    private fun onMain(f: () -> String): String {
        if (Looper.myLooper() == Looper.getMainLooper()) return f()
        var result = "timeout"
        val latch = CountDownLatch(1)
        main.post {
            result = try { f() } catch (e: Exception) { "error: ${e.javaClass.simpleName}" }
            latch.countDown()
        }
        // If f is still running or queued after three seconds, the initial "timeout" is returned,
        // while f may still run later.
        latch.await(3, TimeUnit.SECONDS)
        return result
    }

    /**
     * RemoteBus.top is checked again before each bridge, so once one of this app's activities is
     * on top, the remaining bridges are skipped. The first bridge to reply "ok" ends the search,
     * in the order IPTV, Cleaner, Radio.
     */
    override fun key(k: String): String {
        // No own activity on top: offer the key to each bridge before handling it locally.
        RemoteBus.top?.get() ?: run {
            if (IptvBridge.input(ctx, "key", k, null, 0f, 0f) == "ok") return "ok"
        }
        RemoteBus.top?.get() ?: run {
            if (CleanerBridge.input(ctx, "key", k, null, 0f, 0f) == "ok") return "ok"
        }
        RemoteBus.top?.get() ?: run {
            if (RadioBridge.input(ctx, "key", k, null, 0f, 0f) == "ok") return "ok"
        }
        return keyLocal(k)
    }

    private fun keyLocal(k: String): String = onMain {
        val top = RemoteBus.top?.get()
        // Home needs no entry in RemoteBus.keys. Over this app's own screen it brings HomeActivity
        // forward; over other apps it needs the accessibility service.
        if (k == "home") {
            when {
                top != null -> ctx.startActivity(
                    Intent(ctx, HomeActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                )
                else -> {
                    val service = InfinityAccessibilityService.instance
                        ?: return@onMain "Home over other apps needs the optional accessibility service enabled on the TV"
                    if (!service.press("home")) return@onMain "failed"
                }
            }
            return@onMain "ok"
        }
        // Any other key must be in RemoteBus.keys; for example, a name missing from that map
        // returns "unknown key" before any screen is touched.
        val code = RemoteBus.keys[k] ?: return@onMain "unknown key"
        when {
            top != null -> RemoteNav.press(top, code)
            else -> {
                val service = InfinityAccessibilityService.instance
                    ?: return@onMain "Another app is open. Enable the optional accessibility service on the TV to control it" + RemoteBus.trail()
                if (!service.press(k))
                    return@onMain "not supported on this Android version (direction keys over other apps need Android 13+)"
            }
        }
        "ok"
    }

    override fun volume(d: String): String = onMain {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The level is read before and after so that a request with no effect can be detected. For
        // example, "up" at a stream volume of 15 that stays at 15 gives the did-not-change
        // message.
        val before = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        when (d) {
            "up" -> am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
            )
            "down" -> am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
            )
            "mute" -> am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI
            )
            else -> return@onMain "unknown"
        }
        // A level that did not move is reported instead of a false success.
        val after = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Mute is left out of this comparison, so a mute toggle reports "ok" whatever level is
        // read afterwards.
        if (d != "mute" && after == before) return@onMain "volume did not change (at limit, or this TV uses external/fixed volume)"
        "ok"
    }

    /**
     * Same bridge order and re-check of the top activity as key.
     */
    override fun pointer(t: String, dx: Float, dy: Float): String {
        RemoteBus.top?.get() ?: run {
            if (IptvBridge.input(ctx, "pointer", null, t, dx, dy) == "ok") return "ok"
        }
        RemoteBus.top?.get() ?: run {
            if (CleanerBridge.input(ctx, "pointer", null, t, dx, dy) == "ok") return "ok"
        }
        RemoteBus.top?.get() ?: run {
            if (RadioBridge.input(ctx, "pointer", null, t, dx, dy) == "ok") return "ok"
        }
        return pointerLocal(t, dx, dy)
    }

    private fun pointerLocal(t: String, dx: Float, dy: Float): String = onMain {
        val top = RemoteBus.top?.get()
        if (top != null) {
            val dec = top.window.decorView
            // The position is clamped against the decor view's size, so a view with zero width has
            // nothing to move within.
            if (dec.width <= 0) return@onMain "screen not ready"   // pre-layout: no-op
            // The pointer moves and is shown before the action, so a tap or scroll acts at the new
            // position. For example, a scroll with dx 10 swipes 60 from there.
            Pointer.move(dx, dy, dec.width, dec.height)
            Pointer.showIn(top)
            when (t) {
                "move" -> Unit
                "tap" -> return@onMain if (Pointer.tapInto(top, Pointer.x, Pointer.y)) "ok" else "ok (nothing clickable under the pointer)"
                // Scroll swipes six times the pointer delta.
                "scroll" -> Pointer.swipeInto(top, Pointer.x, Pointer.y, dx * 6f, dy * 6f)
                else -> return@onMain "unknown"
            }
        } else {
            // A non-null reply from the accessibility service is returned unchanged; null falls
            // through to the message about enabling it.
            InfinityAccessibilityService.instance?.pointer(t, dx, dy)?.let { return@onMain it }
            return@onMain "Another app is open. Pointer over other apps needs the optional accessibility service enabled on the TV" + RemoteBus.trail()
        }
        "ok"
    }

    /**
     * AppGuard.checkRemote provides the refusal reason, for example when a PIN is missing or
     * wrong, before startRemote runs.
     */
    override fun launch(pkg: String, pin: String?): String =
        ForegroundGate.guardedOnTv({ AppGuard.checkRemote(ctx, pkg, pin) }) {
            AppGuard.startRemote(ctx, pkg)
        }

    override fun apps(): List<Pair<String, String>> =
        AppRepository.installed(ctx).map { it.label to it.pkg }

    // --- Internet remote (RelayDispatch, after WebAllow's check) ---
    // Keys only where RemoteScreens lets remote keys in; Home also from a screen not open to them.
    override fun webKey(k: String): String =
        if (!RemoteScreens.keysAllowed(homeOnly = k == "home")) "refused on this screen" else key(k)

    // The IPTV app's favourite in that slot of the favourites snapshot with this stamp.
    override fun webFav(stamp: String, slot: Int): String = iptv("favslot", stamp, null, slot.toString())

    // One of WebAllow.APPS to the front: this launcher's Home, or a companion app through App lock.
    override fun webApp(name: String): String = when (name) {
        "launcher" -> {
            // This does not pass through the foreground gate, unlike launch.
            ctx.startActivity(Intent(ctx, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            "ok"
        }
        "iptv" -> IptvBridge.open(ctx)
        "radio" -> AppGuard.launchRemote(ctx, RadioBridge.PKG, null)
        "cleaner" -> AppGuard.launchRemote(ctx, Secondary.CLEANER, null)
        else -> "unknown app"
    }

    // --- IPTV ---
    // No channel list here: -2 when the IPTV app is installed, -1 when it is not.
    override fun channels(q: String, favOnly: Boolean, limit: Int): Pair<Int, List<JSONObject>> =
        (if (IptvBridge.installed(ctx)) -2 else -1) to emptyList()
    /**
     * A rejection of the request itself takes precedence over the IPTV lock reason; either one
     * stops the send.
     */
    override fun playChannel(id: String, pin: String?): String =
        ForegroundGate.guardedOnTv(
            { IptvBridge.reject("play", id, pin, null) ?: IptvBridge.lockedReason(ctx) },
            { IptvBridge.send(ctx, "play", id, pin, null) }
        )
    override fun iptv(c: String, id: String?, pin: String?, text: String?): String =
        ForegroundGate.guardedOnTv(
            { IptvBridge.reject(c, id, pin, text) ?: IptvBridge.lockedReason(ctx) },
            { IptvBridge.send(ctx, c, id, pin, text) }
        )
    // No foreground gate.
    override fun iptvList(): String? = IptvBridge.list(ctx)

    /**
     * The check always yields null, so only the gate's own conditions can refuse the cleaning run.
     */
    override fun cleanNow(): String = ForegroundGate.guardedOnTv({ null }) { Secondary.cleanNowRemote(ctx) }

    // Opens the Matches picker on the TV.
    override fun openMatchesPicker(): String = ForegroundGate.guardedOnTv({ null }) {
        // SINGLE_TOP reuses a picker that is already on top instead of stacking another.
        try { ctx.startActivity(Intent(ctx, MatchesPickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)); "ok" }
        catch (e: Exception) { "could not open" }
    }
    override fun matchesEdit(req: JSONObject): JSONObject? = try {
        val pro = ProStore(ctx)
        val account = pro.linkedAccount()
        // The account is read once for the initial value, and the lambda reads it again from a
        // fresh ProStore. Without a matches network, net is null.
        val net = pro.matchesNet()?.let { GuardedNet(it, account) { ProStore(ctx).linkedAccount() } }
        val reply = MatchesRemoteEdit(net).handle(req)
        // Fixtures are refreshed only after a successful save or reset; other ops and failed
        // replies change nothing.
        if (reply.optBoolean("ok") && req.optString("op") in setOf("save", "reset")) {
            MatchesFixtures.afterRemoteEdit { ProStore(ctx).refreshMatches() }
        }
        reply
    } catch (e: Exception) {
        null
    }

    // The Weather city picker, driven remotely.
    override fun cityEdit(req: JSONObject): JSONObject? = try {
        CityRemote(
            { CityList.load(ctx) },
            { PlaceFinder.manual(ctx) ?: PlaceFinder.saved(ctx) },
            { place: Place ->
                PlaceFinder.saveManual(ctx, place)
                // Storing a new place reschedules the next adhan, so prayer times follow the city.
                AdhanScheduler.scheduleNext(ctx)
            },
            { Lang.code }
        ).handle(req)
    } catch (e: Exception) {
        null
    }

    // Adds an IPTV source.
    override fun addSource(kind: String, f1: String?, f2: String?, f3: String?): String =
        // "file" sources are not accepted here.
        if (kind == "file") "unknown kind"
        else ForegroundGate.guardedOnTv({ IptvBridge.lockedReason(ctx) }) { IptvBridge.addSource(ctx, kind, f1, f2, f3) }
    /**
     * Returns null when the summary cannot be built.
     */
    override fun matchesSummary(): String? = try {
        MatchesFixtures.summaryJson(MatchesFixtures.central(ctx))
    } catch (e: Exception) {
        null
    }
    /**
     * The IPTV lock is checked first and applies to both forms. When a URL is given, it wins and
     * any text is ignored.
     */
    override fun setPlaylist(url: String?, text: String?): String {
        IptvBridge.lockedReason(ctx)?.let { return it }
        if (url != null) return IptvBridge.addSource(ctx, "link", url, null, null)
        if (text == null) return "no list sent"
        val file = try {
            // A null from stage means the text was refused as too large; nothing was written, so
            // there is nothing to delete.
            LegacyExportProvider.stage(ctx, text) ?: return "file too large"
        } catch (e: Exception) {
            return "could not stage the file"
        }
        return try {
            val r = IptvBridge.addSource(ctx, "file", file, null, null)
            // A reply starting with "ok" keeps the staged copy; it is only deleted on a rejection.
            if (!r.startsWith("ok")) LegacyExportProvider.uploadFile(ctx, file)?.delete()
            r
        } catch (e: Exception) {
            // An exception from addSource also removes the staged copy before the generic message
            // is returned.
            LegacyExportProvider.uploadFile(ctx, file)?.delete()
            "could not stage the file"
        }
    }
}
