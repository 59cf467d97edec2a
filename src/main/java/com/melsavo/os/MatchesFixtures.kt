package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Client for the IPTV app's match fixtures: fetches the summary over an
 * ordered broadcast, validates and bounds it, and decides from the cache
 * what the Matches screen shows.
 */
object MatchesFixtures {
    const val IPTV_PKG = "com.melsavo.iptv"
    const val RECEIVER = "com.melsavo.iptv.MatchesFixturesGetReceiver"
    const val ACTION_GET = "com.melsavo.iptv.MATCHES_FIXTURES_GET"
    const val PERMISSION = "com.melsavo.permission.IPTV_CONTROL"
    const val MAX_JSON = 16 * 1024
    const val MAX_ITEMS = 40

    private val STATES = setOf("scheduled", "live", "postponed", "other", "finished", "cancelled")

    class Item(val home: String, val homeShort: String, val away: String, val awayShort: String, val kickoffMs: Long, val comp: String, val state: String, val homeGoals: Int? = null, val awayGoals: Int? = null)

    sealed class Result {
        /** Wrong protocol version or state, error, unparseable or over-limit body. */
        object Unavailable : Result()
        /** Fixtures cannot be shown until the user acts. */
        class Needs(val why: String) : Result()   // link | sync | choose
        class Ok(val items: List<Item>, val stale: Boolean, val attribution: String = "") : Result() {
            // Fixtures that are neither finished nor cancelled, in list order.
            val upcoming: List<Item> get() = items.filter { it.state != "finished" && it.state != "cancelled" }
        }
    }

    private fun txt(s: String, max: Int): Boolean {
        val t = s.trim()
        // Rejects control characters and angle brackets. The limit applies after trimming, so "
        // Arsenal  " counts as 7 characters.
        return t.isNotEmpty() && t.length <= max && t.all { it.code > 0x1F && it != '<' && it != '>' }
    }

    fun parse(json: String?): Result {
        // The size cap is checked before parsing, so oversized bodies are never parsed.
        if (json == null || json.length > MAX_JSON) return Result.Unavailable
        return try {
            val o = JSONObject(json)
            if (o.optInt("v", 0) != 1) return Result.Unavailable
            val state = o.optString("state")
            if (state != "ok" && state != "empty") return Result.Unavailable
            val items = mutableListOf<Item>()
            val arr = o.optJSONArray("items")
            if (arr != null) {
                // Only the first 40 entries are examined, and invalid ones are skipped, so fewer
                // than 40 items may survive.
                for (i in 0 until minOf(arr.length(), MAX_ITEMS)) {
                    val row = arr.optJSONObject(i) ?: continue
                    val home = row.optString("h"); val hs = row.optString("hs")
                    val away = row.optString("a"); val as_ = row.optString("as")
                    val kick = row.optLong("t", 0L); val comp = row.optString("c")
                    val st = row.optString("s")
                    // A malformed entry drops only that fixture, not the whole result.
                    if (!txt(home, 40) || !txt(hs, 8) || !txt(away, 40) || !txt(as_, 8)
                        || !txt(comp, 40) || st !in STATES || kick <= 0) continue
                    // Scores only for finished fixtures; absent or out-of-range
                    // scores stay null.
                    val hg = if (st == "finished" && row.has("hg") && !row.isNull("hg")) row.optInt("hg", -1).takeIf { g -> g in 0..99 } else null
                    val ag = if (st == "finished" && row.has("ag") && !row.isNull("ag")) row.optInt("ag", -1).takeIf { g -> g in 0..99 } else null
                    items.add(Item(home.trim(), hs.trim(), away.trim(), as_.trim(), kick, comp.trim(), st, hg, ag))
                }
            }
            // "ok" without any valid item is unavailable; "empty" yields an empty list.
            if (state == "ok" && items.isEmpty()) return Result.Unavailable
            // The sort is stable, so fixtures with the same kickoff keep their input order. An
            // attribution over 120 characters becomes "".
            Result.Ok(items.sortedBy { it.kickoffMs }, o.optBoolean("stale", false),
                o.optString("attr").let { if (txt(it, 120)) it.trim() else "" })
        } catch (_: Exception) { Result.Unavailable }
    }

    /** Protocol-v1 JSON summary of a result; Needs is reported as unavailable. */
    fun summaryJson(r: Result): String = when (r) {
        is Result.Unavailable -> JSONObject().put("v", 1).put("state", "unavailable").toString()
        is Result.Needs -> JSONObject().put("v", 1).put("state", "unavailable").toString()
        is Result.Ok -> {
            val arr = org.json.JSONArray()
            for (item in r.items) JSONObject().put("h", item.home).put("hs", item.homeShort)
                .put("a", item.away).put("as", item.awayShort).put("t", item.kickoffMs)
                .put("c", item.comp).put("s", item.state).also { o ->
                    if (item.state == "finished") { item.homeGoals?.let { g -> o.put("hg", g) }; item.awayGoals?.let { g -> o.put("ag", g) } }
                }.let { arr.put(it) }
            // The state comes from the item count, so an Ok with no items is written as "empty"
            // and parses back to an empty Ok.
            JSONObject().put("v", 1).put("state", if (r.items.isEmpty()) "empty" else "ok")
                .put("stale", r.stale).put("attr", r.attribution).put("items", arr).toString()
        }
    }

    // Source of fixtures for the Matches screen; replaceable.
    @Volatile var source: (Context) -> Result = { central(it) }

    // Invoked after each coalesced refresh following a remote cache edit.
    @Volatile var changed: (() -> Unit)? = null
    private val editBusy = java.util.concurrent.atomic.AtomicBoolean(false)
    private val editAgain = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Runs refresh and then changed after a remote cache edit, off the main
        thread. Edits arriving while busy are coalesced into another pass. */
    fun afterRemoteEdit(refresh: () -> Unit) {
        // The flag is set before the busy check, so a running loop picks up this edit.
        editAgain.set(true)
        // At most one worker thread runs; the others only leave the flag set.
        if (!editBusy.compareAndSet(false, true)) return
        Thread {
            try {
                // If an edit lands between the loop's exit and busy being cleared, the finally
                // re-check starts another pass.
                while (editAgain.getAndSet(false)) {
                    try {
                        refresh()
                    } catch (_: Exception) { }
                    try {
                        changed?.invoke()
                    } catch (_: Exception) { }
                }
            } finally { editBusy.set(false); if (editAgain.get()) afterRemoteEdit(refresh) }
        }.start()
    }

    /** Abbreviated day name of ms in the given zone and language. */
    fun dayName(ms: Long, zone: TimeZone, langCode: String): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        val f = java.text.SimpleDateFormat("EEE", java.util.Locale.forLanguageTag(langCode))
        f.timeZone = zone
        return f.format(java.util.Date(ms))
    }

    // Whether the IPTV app is installed; replaceable.
    @Volatile var iptvInstalled: (Context) -> Boolean = { IptvBridge.installed(it) }

    /** Cache-only fixture decision: asks to link, sync or choose unless a
        usable account matches the cached one and fixtures were chosen. */
    fun central(ctx: Context,
                who: String = ProStore(ctx).linkedAccount(),
                usable: Boolean = !ProStore(ctx).let { it.needsRelink || !it.signedIn },
                feed: (Context) -> Result? = { MatchesFeed.fixtures(it) }): Result {
        val s = MatchesCache(ctx).snap()
        // The checks run in priority order: link first, then sync, then choose.
        if (who.isBlank() || !usable) return Result.Needs("link")
        if (s.acct != who || s.state == "none") return Result.Needs("sync")
        if (s.state == "empty") return Result.Needs("choose")
        return feed(ctx) ?: Result.Needs("choose")
    }

    // A latch with a 3s timeout bounds the wait for the ordered broadcast's result.
    fun fetch(ctx: Context): Result {
        try {
            // If the IPTV package is missing, this returns without broadcasting.
            ctx.packageManager.getPackageInfo(IPTV_PKG, 0)
        } catch (_: Exception) {
            return Result.Unavailable
        }
        val latch = CountDownLatch(1)
        // The receiver writes this value and the caller reads it after await; the latch orders the
        // write before the read.
        var json: String? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Extras may be missing; parse() bounds and validates the body.
                json = getResultExtras(false)?.getString("json")
                latch.countDown()
            }
        }
        return try {
            // The result receiver runs on the main thread because no scheduler is given. Called
            // from the main thread, this call blocks and always times out.
            ctx.sendOrderedBroadcast(
                Intent(ACTION_GET).setComponent(ComponentName(IPTV_PKG, RECEIVER)),
                PERMISSION, receiver, null, 0, null, Bundle()
            )
            if (!latch.await(3, TimeUnit.SECONDS)) Result.Unavailable else parse(json)
        } catch (_: Exception) { Result.Unavailable }
    }
}
