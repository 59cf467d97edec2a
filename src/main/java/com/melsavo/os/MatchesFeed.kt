package com.melsavo.os

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

/*
 * Shared minutes-cached /matches feed.
 *
 * This one module owns the whole upstream side: the account gate, the local cache, the
 * single-flight lock, the rate/back-off memory, row-by-row validation and stable
 * error envelopes. fixtures() reads the same cache for the app.
 */
object MatchesFeed {
    const val ACTION_GET = "com.melsavo.os.MATCHES_FEED_GET"
    const val RECEIVER = "com.melsavo.os.MatchesFeedReceiver"

    const val MAX_TEAMS = 20
    const val MAX_COMPS = 6
    // A five-minute shared snapshot; incomplete replies use the shorter sixty-second re-check.
    const val FRESH_MS = 5 * 60_000L
    const val INCOMPLETE_FRESH_MS = 60_000L
    // Connect, read and overall deadline budgets for one upstream call.
    const val UP_CONNECT_MS = 3000
    const val UP_READ_MS = 9_000
    const val UP_DEADLINE_MS = 8_000

    // A failed refresh may still serve an old score/list, but not one older than a day.
    const val KEEP_MS = 24 * 60 * 60 * 1000L
    const val MIN_GAP_MS = 2_000L
    const val HOLD_MS = 60_000L
    const val TIMEOUT_HOLD_MS = 5_000L
    // Largest rebuilt body that is cached and served.
    const val MAX_BODY = 300_000

    const val PAST = 14
    // If the owning work is already running, a surface may wait briefly for
    // its cache. It must not inherit the Worker's full read/deadline budget.
    const val LOCK_WAIT_MS = 1_500L

    // Strict formats for competition codes and team ids.
    private val CODE = Regex("^[A-Z0-9]{2,8}$")
    private val TEAM = Regex("^fd:[0-9]{1,9}$")

    class Req(
        val kind: String,
        val comps: List<String>,
        val days: Int,
        val teams: List<String> = emptyList(),
    ) {
        // Codes and ids are sorted, so "PL,SA" and "SA,PL" share one cache entry. Comps [SA, PL],
        // team fd:1 and 7 days give "m-PL_SA-tfd:1-7".
        fun key(): String = if (kind == "competitions") "c"
        else "m-${comps.sorted().joinToString("_")}-t${teams.sorted().joinToString("_")}-$days"
    }

    /** Everything the core needs, cut cleanly so a test can drive it without an
     *  Android Context or the network. */
    class Deps(
        val acct: () -> String,
        val access: () -> String?,
        val upstream: (access: String, Req) -> JSONObject,
        val dir: File,
        val now: () -> Long = System::currentTimeMillis,
        val lockWaitMs: Long = LOCK_WAIT_MS,
    )

    /** Returns null instead of widening a bad request. Omitting every filter is
     *  rejected because it would be a full-feed request. */
    fun parseReq(kind: String, comp: String?, days: Int, team: String? = null): Req? {
        if (kind == "competitions") return Req("competitions", emptyList(), 0)
        if (kind != "matches") return null
        /**
         * Empty pieces and repeats are removed first, so "PL,,PL" gives [PL].
         */
        val cs = (comp ?: "").split(',').filter { it.isNotEmpty() }.distinct()
        val ts = (team ?: "").split(',').filter { it.isNotEmpty() }.distinct()
        /**
         * Over-long lists are rejected rather than truncated. A request with neither comps nor
         * teams is also rejected.
         */
        if ((cs.isEmpty() && ts.isEmpty()) || cs.size > MAX_COMPS || ts.size > MAX_TEAMS) return null
        if (cs.any { !CODE.matches(it) } || ts.any { !TEAM.matches(it) }) return null
        /**
         * Days are clamped: 0 becomes 1 and 90 becomes 30.
         */
        return Req("matches", cs, days.coerceIn(1, 30), ts)
    }

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe.
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun txt(s: String?, maxLen: Int): String? {
        val t = s?.trim() ?: return null
        if (t.isEmpty() || t.length > maxLen) return null
        // Externally supplied text is rejected if it holds control characters or angle brackets.
        if (t.any { it.code < 0x20 || it == '<' || it == '>' }) return null
        return t
    }

    private fun team(o: JSONObject?): JSONObject? {
        o ?: return null
        val id = txt(o.optString("id"), 40) ?: return null
        val name = txt(o.optString("name"), 60) ?: return null
        return JSONObject()
            .put("id", id)
            .put("name", name)
            .put("short", txt(o.optString("short"), 12) ?: name.take(12))
    }

    /** Rebuild both fixtures and finished results independently, row by row, so no
     *  upstream field is passed on unchecked. */
    fun rebuildMatches(j: JSONObject, stale: Boolean): JSONObject? {
        // Without a matches array the reply is refused. The results array is optional.
        val rows = j.optJSONArray("matches") ?: return null
        val safe = JSONObject()
            .put("matches", matchRows(rows, 300))
            .put("results", matchRows(j.optJSONArray("results"), 100))
            .put("source", txt(j.optString("source"), 40) ?: "")
            .put("attribution", txt(j.optString("attribution"), 120) ?: "")
            .put("fetchedAt", if (j.optLong("fetchedAt", 0) > 0) iso(j.optLong("fetchedAt", 0)) else "")
            .put("stale", stale || j.optBoolean("stale", false))
            .put("incomplete", j.optBoolean("incomplete", false))
        val unsupported = j.optJSONArray("unsupported")
        safe.put("unsupported", JSONArray().also { a ->
            for (i in 0 until minOf(unsupported?.length() ?: 0, 12)) unsupported?.optString(i)?.let { if (CODE.matches(it)) a.put(it) }
        })
        return safe
    }

    private fun matchRows(rows: JSONArray?, maximum: Int): JSONArray {
        val out = JSONArray()
        for (i in 0 until minOf(rows?.length() ?: 0, maximum)) {
            val m = rows?.optJSONObject(i) ?: continue
            val id = txt(m.optString("id"), 40) ?: continue
            val home = team(m.optJSONObject("home")) ?: continue
            val away = team(m.optJSONObject("away")) ?: continue
            val kickoff = txt(m.optString("kickoff"), 40) ?: continue
            val row = JSONObject()
                .put("id", id)
                .put("comp", txt(m.optString("comp"), 16) ?: "")
                .put("compName", txt(m.optString("compName"), 60) ?: "")
                .put("kickoff", kickoff)
                .put("status", txt(m.optString("status"), 20) ?: "")
                .put("home", home)
                .put("away", away)
            m.optJSONObject("score")?.let { s ->
                val safeScore = JSONObject()
                // A side's score is kept only when it is present, non-null and within 0..99.
                // Otherwise the key is left out, and the score object may end up empty.
                listOf("home", "away").forEach { key -> if (s.has(key) && !s.isNull(key)) s.optInt(key, -1).takeIf { it in 0..99 }?.let { safeScore.put(key, it) } }
                row.put("score", safeScore)
            }
            out.put(row)
        }
        return out
    }

    fun rebuildCompetitions(j: JSONObject): JSONObject? {
        val rows = j.optJSONArray("competitions") ?: return null
        val safe = JSONArray()
        for (i in 0 until minOf(rows.length(), 200)) {
            val c = rows.optJSONObject(i) ?: continue
            val code = txt(c.optString("code"), 12) ?: continue
            if (!CODE.matches(code)) continue
            val state = c.optString("state")
            // A row with any other state is dropped, as is one without a valid name.
            if (state !in setOf("live", "no_fixtures", "unsupported")) continue
            safe.put(
                JSONObject().put("code", code)
                    .put("name", txt(c.optString("name"), 60) ?: continue)
                    .put("area", txt(c.optString("area"), 40) ?: "")
                    .put("state", state)
            )
        }
        return JSONObject().put("competitions", safe)
    }

    /** The one stable shape the UI is allowed to parse. Field names here are part of
     *  the local contract, so the rebuild functions never echo upstream JSON. */
    fun envelope(status: String, body: String?, reason: String? = null): String {
        val o = JSONObject().put("v", 1).put("status", status)
        if (body != null) o.put("body", body)
        // The reason is cut to 24 characters.
        if (reason != null) o.put("reason", reason.take(24))
        return o.toString()
    }

    // ── single-flight state (process memory only) ──
    @Volatile private var lastUp: Long = 0
    @Volatile private var holdUntil: Long = 0
    private val lock = ReentrantLock()

    fun resetForTest() { lastUp = 0; holdUntil = 0 }

    /** Degraded payloads get a shorter life so their replacement is fetched sooner. */
    private fun freshMs(body: String): Long {
        // An unparsable body gets the full five-minute life.
        return try { if (JSONObject(body).optBoolean("incomplete", false)) INCOMPLETE_FRESH_MS else FRESH_MS } catch (_: Exception) { FRESH_MS }
    }

    /**
     * The key is cut to letters, digits, '_' and '-' and then to 90 characters. For example,
     * "m-PL_SA-tfd:1-7" becomes "feed-m-PL_SA-tfd1-7.json".
     */
    private fun file(d: Deps, k: String): File =
        File(d.dir, "feed-${k.filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(90)}.json")

    /** One cache entry = one account's payload for one Req.key(), named after it. */
    private fun readCache(d: Deps, k: String, who: String): Pair<Long, String>? {
        return try {
            val f = file(d, k)
            // The allowance above MAX_BODY leaves room for the acct and at fields that wrap the
            // body.
            if (!f.exists() || f.length() > MAX_BODY + 1_000L) return null
            val o = JSONObject(f.readText())
            // A different account's body is not merely unusable, it is somebody else's
            // fixture list -> treat exactly like no cache. Long keys are cut in the file name, so
            // the whole key is checked too.
            if (o.optString("acct") != who || o.optString("key") != k) return null
            o.optLong("at") to o.optString("body")
        } catch (_: Exception) {
            null
        }
    }

    private fun writeCache(d: Deps, k: String, who: String, body: String) {
        try {
            d.dir.mkdirs()
            // Temporary-file rename keeps one reader from ever parsing an interrupted write.
            val tmp = File(d.dir, "feed.part")
            // Every key shares this one temporary name. serve only writes while it holds the lock.
            tmp.writeText(JSONObject().put("acct", who).put("key", k).put("at", d.now()).put("body", body).toString())
            tmp.renameTo(file(d, k))
        } catch (_: Exception) {
            // A failed cache write loses nothing but one save - the data itself is in hand.
        }
    }

    /** Removes the whole feed cache. */
    fun clear(dir: File) {
        // Also removes the feed.part temporary file.
        try { dir.listFiles()?.forEach { if (it.name.startsWith("feed")) it.delete() } } catch (_: Exception) {}
    }

    /** The entry point both the app and the local receiver call. Hands back a
     *  self-describing {v,status} string. */
    fun serve(d: Deps, r: Req): String {
        val who = d.acct()
        // Checked before any cache read, so an unlinked device never sees cached bodies.
        if (who.isBlank()) return envelope("unavailable", null, "not linked")
        val k = r.key()
        val hitFirst = readCache(d, k, who)
        val now0 = d.now()
        // The stored time must not lie in the future, so a clock set backwards cannot make an
        // entry look fresh indefinitely. Otherwise the entry is fresh for 5 minutes, or 60 seconds
        // when its body says incomplete.
        if (hitFirst != null && now0 >= hitFirst.first && now0 - hitFirst.first < freshMs(hitFirst.second))
            return envelope("ok", hitFirst.second)

        // Competing is pointless: both callers want exactly the document their sibling is
        // building. Whoever loses waits, bounded by the lock wait, for the owner's file
        // rather than duplicating it; on timeout the earlier read is served as stale.
        if (!lock.tryLock(d.lockWaitMs, TimeUnit.MILLISECONDS)) {
            // The caller that loses the lock reuses its first read, under the same one-day rule.
            return if (hitFirst != null && now0 >= hitFirst.first && now0 - hitFirst.first < KEEP_MS)
                envelope("stale", markStale(hitFirst.second), "busy")
            else envelope("unavailable", null, "busy")
        }
        try {
            // The owner can have saved while this caller was blocked. Take the very same
            // fresh document.
            val afterWait = readCache(d, k, who)
            val now = d.now()
            if (afterWait != null && now >= afterWait.first &&
                now - afterWait.first < freshMs(afterWait.second)
            ) return envelope("ok", afterWait.second)

            // Built from the entry re-read after the lock. Served as stale only when it is under a
            // day old; otherwise the caller gets unavailable with the same reason.
            fun keptOrNull(why: String): String =
                if (afterWait != null && now >= afterWait.first && now - afterWait.first < KEEP_MS)
                    envelope("stale", markStale(afterWait.second), why)
                else envelope("unavailable", null, why)

            if (now < holdUntil) return keptOrNull("backing off")
            // Skipped when the clock has gone behind lastUp, so a clock change cannot block
            // refreshes.
            if (now - lastUp < MIN_GAP_MS && now >= lastUp) return keptOrNull("rate limited")

            // Leaves lastUp untouched, so a missing token does not start the gap.
            val access = d.access() ?: return keptOrNull("no token")
            // Stamped before the call, so a failed attempt still counts toward the two-second gap.
            lastUp = now
            val raw: JSONObject
            try {
                raw = d.upstream(access, r)
            } catch (e: CloudException) {
                // A plain timeout with no HTTP status holds further calls for 5 seconds. Any other
                // cloud failure holds them for 60 seconds.
                holdUntil = now + if (e.http == 0 && e.code == "timeout") TIMEOUT_HOLD_MS else HOLD_MS
                return keptOrNull(
                    when {
                        // Keep the auth reason instead of erasing it to a generic error.
                        e.http == 401 || e.http == 403 -> "auth"
                        e.code == "timeout" -> "timeout"
                        else -> "worker"
                    }
                )
            } catch (_: Exception) {
                holdUntil = now + HOLD_MS
                return keptOrNull("network")
            }

            // Sign-out during the flight wins over any data it produced.
            if (d.acct() != who) return envelope("unavailable", null, "account")

            val rebuilt = if (r.kind == "competitions") rebuildCompetitions(raw)
            else rebuildMatches(raw, false)
            val body = rebuilt?.toString()
            // An oversized or unusable reply is never cached.
            if (body == null || body.length > MAX_BODY) return keptOrNull("bad reply")
            writeCache(d, k, who, body)
            return envelope("ok", body)
        } finally {
            lock.unlock()
        }
    }

    /** A degraded payload is shown but marked stale. */
    private fun markStale(body: String): String = try {
        JSONObject(body).put("stale", true).toString()
    } catch (_: Exception) {
        body
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Production wiring.
    // ─────────────────────────────────────────────────────────────────────

    fun deps(ctx: Context): Deps {
        val store = ProStore(ctx)
        val api = CloudApi()
        return Deps(
            acct = { store.linkedAccount() },
            access = { store.matchesAccess() },
            upstream = { tok, r ->
                if (r.kind == "competitions") api.matchesCompetitions(tok, UP_CONNECT_MS, UP_READ_MS, UP_DEADLINE_MS)
                else api.matches(tok, r.comps, r.teams, r.days, PAST, UP_CONNECT_MS, UP_READ_MS, UP_DEADLINE_MS)
            },
            dir = File(ctx.applicationContext.filesDir, "matches-feed"),
        )
    }

    fun fixtures(ctx: Context, d: Deps = deps(ctx)): MatchesFixtures.Result? {
        val snap = MatchesCache(ctx).snap()
        val who = d.acct()
        // Only a chosen snapshot that belongs to the currently linked account is used.
        if (who.isBlank() || snap.acct != who || snap.state != "chosen" || snap.value == null) return null
        val comps = ArrayList<String>()
        val teams = ArrayList<String>()
        snap.value.optJSONArray("comps")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.optString("code")?.let { if (CODE.matches(it)) comps += it } }
        snap.value.optJSONArray("teams")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.optString("id")?.let { if (TEAM.matches(it)) teams += it } }
        // Selections are trimmed to the limits before parseReq, so a long saved choice is
        // shortened instead of rejected. An empty choice makes parseReq return null.
        val r = parseReq("matches", comps.distinct().take(MAX_COMPS).joinToString(","), 14, teams.distinct().take(MAX_TEAMS).joinToString(",")) ?: return null
        val selected = r.teams.toSet()
        val env = try { JSONObject(serve(d, r)) } catch (_: Exception) { return MatchesFixtures.Result.Unavailable }
        val s = env.optString("status")
        if (s != "ok" && s != "stale") return MatchesFixtures.Result.Unavailable
        return summarize(env.optString("body"), selected, d.now(), s == "stale")
    }

    /**
     * PAUSED counts as live. Unknown statuses become "other", which neither list keeps.
     */
    private fun state(s: String): String = when (s.trim().uppercase()) {
        "PAUSED","IN_PLAY","LIVE" -> "live"; "SCHEDULED","TIMED" -> "scheduled"
        "CANCELLED","CANCELED" -> "cancelled"; "FINISHED" -> "finished"; "POSTPONED" -> "postponed"
        else -> "other"
    }

    private fun utc(s: String): Long? = try {
        // Drops fractional seconds and a trailing Z, then parses only the first 19 characters
        // (yyyy-MM-ddTHH:mm:ss) as UTC. Parsing is non-lenient, so out-of-range fields give null
        // and the row is skipped.
        val clean = s.trim().substringBefore('.').removeSuffix("Z").let { if (it.length >= 19) it.substring(0, 19) else it }
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }.parse(clean)?.time
    } catch (_: Exception) { null }

    fun summarize(body: String, teamIds: Set<String>, now: Long, stale: Boolean): MatchesFixtures.Result = try {
        val j = JSONObject(body); val seen = HashSet<String>(); val items = ArrayList<MatchesFixtures.Item>()
        val candidates = ArrayList<JSONObject>()
        j.optJSONArray("matches")?.let { rows -> for (i in 0 until rows.length()) rows.optJSONObject(i)?.let(candidates::add) }
        j.optJSONArray("results")?.let { rows -> for (i in 0 until rows.length()) rows.optJSONObject(i)?.let(candidates::add) }
        for (m in candidates) {
            val id = m.optString("id"); val h = m.optJSONObject("home"); val a = m.optJSONObject("away"); val k = utc(m.optString("kickoff"))
            // seen makes the first row with a given id win, and matches rows come before results
            // rows. The team filter applies only when teamIds is non-empty, and then one side must
            // match.
            if (h == null || a == null || k == null || !seen.add(id) || (teamIds.isNotEmpty() && h.optString("id") !in teamIds && a.optString("id") !in teamIds)) continue
            val state = state(m.optString("status")); val score = m.optJSONObject("score")
            // A score is shown only for finished matches.
            val home = if (state == "finished" && score?.has("home") == true) score.optInt("home", -1).takeIf { it in 0..99 } else null
            val away = if (state == "finished" && score?.has("away") == true) score.optInt("away", -1).takeIf { it in 0..99 } else null
            items += MatchesFixtures.Item(h.optString("name"), h.optString("short"), a.optString("name"), a.optString("short"), k, m.optString("compName"), state, home, away)
        }
        // Keeps the 25 soonest upcoming and the 15 most recent results, then merges them into one
        // kickoff-ordered list of at most 40 items.
        val upcoming = items.filter { it.state == "scheduled" || it.state == "live" || it.state == "postponed" }.sortedBy { it.kickoffMs }.take(25)
        val results = items.filter { it.state == "finished" || it.state == "cancelled" }.sortedByDescending { it.kickoffMs }.take(15)
        // Incomplete is reported as stale too.
        MatchesFixtures.Result.Ok((upcoming + results).sortedBy { it.kickoffMs }, stale || j.optBoolean("stale", false) || j.optBoolean("incomplete", false), j.optString("attribution"))
    } catch (_: Exception) { MatchesFixtures.Result.Unavailable }
}
