package com.melsavo.os

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * TheSportsDB source for Matches: curated clubs and leagues fetched through
 * the free v1 API. Each endpoint is cached on disk under its own file, with
 * per-endpoint fetch times and a shared 429 block kept in meta.json. A pass
 * is bounded by a time budget ({@link BUDGET_MS}), spaces its calls by
 * {@link SPACE_MS}, and only one pass runs at a time.
 */
object MatchesTsdb {

    const val BASE = "https://www.thesportsdb.com/api/v1/json/123/"
    const val BUDGET_MS = 4_000L
    const val SPACE_MS = 2_500L
    const val BLOCK_MS = 60_000L
    const val CACHE_MS = 15 * 60_000L
    const val UP_CAP = 25
    const val PAST_CAP = 15

    /** A curated club: TheSportsDB team id and English name. */
    class Club(val id: String, val en: String) {
        val name: String get() = tr(en)
    }

    val CLUBS = listOf(
        Club("138997", "Zamalek"),
        Club("138995", "Al Ahly"),
        Club("139283", "MC Alger"),
        Club("136404", "Raja Casablanca"),
        Club("136402", "Wydad AC"),
        Club("137650", "Esperance de Tunis"),
    )

    class League(val code: String, val id: String, val en: String) {
        val name: String get() = tr(en)
    }

    /** Curated leagues: picker code, TheSportsDB league id, English name. */
    val LEAGUES = listOf(
        League("TSDB_4829", "4829", "Egyptian Premier League"),
        League("TSDB_4753", "4753", "Algerian Ligue 1"),
        League("TSDB_4668", "4668", "Saudi Pro League"),
        League("TSDB_4520", "4520", "Botola"),
        League("TSDB_4828", "4828", "Tunisian Ligue 1"),
    )

    /** Shapes of stored selection ids; teamIdOf additionally requires the
     *  id to belong to a curated club. */
    val SEL_COMP = Regex("^TSDB_[0-9]{1,9}$")
    val SEL_TEAM = Regex("^tsdb:[0-9]{1,9}$")

    /** Maps a selection id to a curated club id, or null (never guessed). */
    fun teamIdOf(selId: String): String? =
        selId.takeIf { SEL_TEAM.matches(it) }?.removePrefix("tsdb:")?.takeIf { id -> id in CLUBS.map { it.id } }

    /** The curated league for a picker code, or null. */
    fun leagueOfCode(code: String): League? =
        LEAGUES.firstOrNull { it.code == code }

    /** Curated clubs playing in a curated league. */
    fun clubsOf(leagueCode: String): List<Club> = when (leagueCode) {
        "TSDB_4829" -> listOf(CLUBS[0], CLUBS[1])
        "TSDB_4828" -> listOf(CLUBS[5])
        "TSDB_4753" -> listOf(CLUBS[2])
        "TSDB_4520" -> listOf(CLUBS[3], CLUBS[4])
        else -> emptyList()
    }

    /** Curated club ids among the selected teams, deduplicated. */
    fun selectedTeamIds(v: JSONObject): List<String> = buildList {
        val arr = v.optJSONArray("teams") ?: return@buildList
        for (i in 0 until arr.length()) {
            val id = teamIdOf(arr.optJSONObject(i)?.optString("id") ?: continue) ?: continue
            add(id)
        }
    }.distinct()

    fun selectedLeagueIds(v: JSONObject): List<String> = buildList {
        val arr = v.optJSONArray("comps") ?: return@buildList
        for (i in 0 until arr.length()) {
            val id = leagueOfCode(arr.optJSONObject(i)?.optString("code") ?: continue)?.id ?: continue
            add(id)
        }
    }.distinct()

    class Event(
        val id: String, val home: String, val away: String, val kickoffMs: Long,
        val comp: String, val state: String, val homeGoals: Int?, val awayGoals: Int?,
        val homeBadge: String?, val awayBadge: String?,
    )

    /** Free-tier status letters; anything unmapped is "other". */
    fun mapStatus(s: String): String = when (s.trim().uppercase()) {
        "NS", "TBD" -> "scheduled"
        "P", "1H", "2H", "HT", "ET", "BT", "LIVE" -> "live"
        "FT", "AET", "AP" -> "finished"
        "PP" -> "postponed"
        "CANC", "ABD", "WO", "AWD" -> "cancelled"
        else -> "other"
    }

    /** Kickoff instant, UTC, from strTimestamp, else from strDate + strTime;
     *  -1 when neither parses. */
    fun kickoff(e: JSONObject): Long {
        val ts = e.optString("strTimestamp").trim()
        if (ts.length >= 19) {
            // Only the first 19 chars are read, so any trailing offset or fraction is ignored and
            // the time is taken as UTC.
            try { return utcFmt().parse(ts.substring(0, 19))!!.time } catch (_: Exception) {}
        }
        val date = e.optString("strDate").trim()
        val time = e.optString("strTime").trim()
        if (date.isNotEmpty() && time.isNotEmpty()) {
            return try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
                }.parse(date + " " + time.substring(0, 8))!!.time
            } catch (_: Exception) { -1L }
        }
        return -1L
    }

    private fun utcFmt(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
    }

    // Trimmed, length-bounded text free of control chars and angle brackets, or null.
    private fun txt(s: String?, max: Int): String? = s?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= max && it.none { c -> c.code < 0x20 || c == '<' || c == '>' } }

    // A missing, non-numeric or out-of-range score reads as no score.
    private fun score(e: JSONObject, k: String): Int? {
        if (!e.has(k) || e.isNull(k)) return null
        return e.optString(k).trim().toIntOrNull()?.takeIf { it in 0..99 }
    }

    /** A club-crest URL we will render: https on a TheSportsDB host only,
     *  bounded in length. */
    fun badge(u: String?): String? {
        val s = u?.trim() ?: return null
        if (s.length > 280 || !s.startsWith("https://")) return null
        val host = s.removePrefix("https://").substringBefore('/').lowercase()
        // The host is compared exactly, so a URL with a port or userinfo before the first '/' is
        // rejected.
        if (host != "www.thesportsdb.com" && host != "r2.thesportsdb.com") return null
        return s
    }

    /** A curated league carries the catalogue's display name; an uncurated
     *  one keeps the API's own (txt-bounded); without either, the event is
     *  dropped. */
    fun parseEvents(body: String, key: String): List<Event> {
        val root = try { JSONObject(body) } catch (_: Exception) { return emptyList() }
        val arr = root.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val id = txt(e.optString("idEvent"), 20) ?: continue
                val home = txt(e.optString("strHomeTeam"), 60) ?: continue
                val away = txt(e.optString("strAwayTeam"), 60) ?: continue
                // Events without a parseable kickoff are dropped, since sorting depends on it.
                val ko = kickoff(e).takeIf { it > 0 } ?: continue
                val st = mapStatus(e.optString("strStatus"))
                val comp = LEAGUES.firstOrNull { it.id == e.optString("idLeague").trim() }?.name
                    ?: txt(e.optString("strLeague"), 60) ?: continue
                add(Event(id, home, away, ko, comp, st,
                    if (st == "finished") score(e, "intHomeScore") else null,
                    if (st == "finished") score(e, "intAwayScore") else null,
                    badge(e.optString("strHomeTeamBadge")), badge(e.optString("strAwayTeamBadge"))))
            }
        }
    }

    fun deps(ctx: Context): Deps = Deps(
        File(ctx.applicationContext.filesDir, "matches-tsdb"),
        transport = { u -> realGet(u) },
        now = { System.currentTimeMillis() },
        sleep = { Thread.sleep(it) },
    )

    internal fun realGet(u: String): Resp = try {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 3_000
        c.readTimeout = 8_000
        c.setRequestProperty("User-Agent", "MelsaVo")
        val code = c.responseCode
        // Non-2xx responses are not read; their body is null.
        val body = if (code in 200..299) c.inputStream.use { ins ->
            // Capped so an oversized response can't exhaust memory; over the cap reads as no body.
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            var n = ins.read(buf)
            while (n >= 0) {
                total += n
                if (total > 1_048_576) break
                bos.write(buf, 0, n)
                n = ins.read(buf)
            }
            // n is negative only when the stream was read to the end, so a break past 1,048,576
            // bytes leaves n >= 0 and yields a null body, which load treats as a failed fetch.
            if (n < 0) String(bos.toByteArray(), Charsets.UTF_8) else null
        } else null
        c.disconnect()
        Resp(code, body)
    } catch (_: Exception) {
        Resp(-1, null)
    }

    /**
     * For example, "eventsnextleague.php?id=4829" becomes "eventsnextleague_php_id_4829.json".
     */
    private fun fname(ep: String) = ep.replace("[^A-Za-z0-9]".toRegex(), "_") + ".json"

    private class Meta {
        var blocked = 0L
        val at = HashMap<String, Long>()
    }

    private fun readMeta(d: Deps): Meta = Meta().apply {
        try {
            val o = JSONObject(File(d.dir, "meta.json").readText())
            blocked = o.optLong("blocked")
            // A missing or unreadable file yields blocked 0 and no fetch times, so every endpoint
            // counts as expired. getLong failing midway keeps the entries read before it.
            o.optJSONObject("at")?.let { a -> for (k in a.keys()) at[k] = a.getLong(k) }
        } catch (_: Exception) {}
    }

    private fun writeMeta(d: Deps, m: Meta) {
        try {
            val a = JSONObject(); for ((k, v) in m.at) a.put(k, v)
            File(d.dir, "meta.json").writeText(JSONObject().put("blocked", m.blocked).put("at", a).toString())
        } catch (_: Exception) {}
    }

    private fun parseFile(d: Deps, ep: String, key: String): List<Event> =
        try {
            val f = File(d.dir, fname(ep))
            if (f.isFile) parseEvents(f.readText(), key) else emptyList()
        } catch (_: Exception) { emptyList() }

    /**
     * First occurrence wins, and club endpoints come before league ones, so an event present in
     * both keeps its club-endpoint copy.
     */
    private fun merge(out: LinkedHashMap<String, Event>, items: List<Event>) { for (e in items) out.putIfAbsent(e.id, e) }

    private fun cached(d: Deps, eps: List<Pair<String, String>>): LinkedHashMap<String, Event> =
        LinkedHashMap<String, Event>().apply { for ((ep, key) in eps) merge(this, parseFile(d, ep, key)) }

    /** One pass over each club (eventsnext + eventslast), then each curated
     *  league (eventsnextleague + eventspastleague), best-effort and
     *  cache-first; endpoints late in the walk are the ones the time budget
     *  leaves to the cache. */
    fun load(d: Deps, teamIds: List<String>, leagueIds: List<String>): Out {
        val eps = ArrayList<Pair<String, String>>()
        val clubs = teamIds.distinct()
        for (id in clubs) { eps.add("eventsnext/$id" to "events"); eps.add("eventslast/$id" to "results") }
        for (id in leagueIds.distinct()) {
            eps.add("eventsnextleague.php?id=$id" to "events")
            eps.add("eventspastleague.php?id=$id" to "results")
        }
        // With nothing selected, no lock is taken and no disk is touched.
        if (eps.isEmpty()) return Out(emptyList(), stale = false)
        // Non-blocking: a caller arriving during another pass gets the disk cache marked stale
        // instead of waiting. The lock is process-wide, shared by every Deps.
        if (!passLock.tryLock()) return Out(toItems(cached(d, eps).values.toList()), stale = true)
        try {
            d.dir.mkdirs()
            val meta = readMeta(d)
            val nowMs = d.now()
            // While blocked, no endpoint is fetched, even one whose cache has expired.
            if (meta.blocked > nowMs) return Out(toItems(cached(d, eps).values.toList()), stale = true)
            val all = LinkedHashMap<String, Event>()
            var fetched = false
            var stale = false
            for ((ep, key) in eps) {
                val at = meta.at[ep] ?: 0L
                // Fresh means fetched less than 15 minutes before the pass started.
                if (at > 0L && nowMs - at < CACHE_MS) { merge(all, parseFile(d, ep, key)); continue }
                // The budget is measured from the pass start and checked before the spacing sleep,
                // so a call may still begin just under 4 s and finish later by the 2.5 s sleep
                // plus up to 3 s connect and 8 s read. With the defaults, a pass usually reaches
                // only one or two endpoints that need fetching; the rest fall back to disk and
                // mark the result stale.
                if (d.now() - nowMs >= d.budgetMs) { merge(all, parseFile(d, ep, key)); stale = true; continue }
                // Calls after the first successful fetch wait out the spacing.
                if (fetched) d.sleep(SPACE_MS)
                val r = try { d.transport(BASE + ep) } catch (_: Exception) { Resp(-1, null) }
                if (r.code == 429) {
                    // The block is read only at the start of a pass, so it stops network calls
                    // from the next pass on; it lasts 60 s from this response.
                    meta.blocked = d.now() + BLOCK_MS; stale = true
                    merge(all, parseFile(d, ep, key))
                } else {
                    val body = r.body
                    // Only a 2xx body naming "events" or "results" replaces the cached file. Any
                    // other answer keeps the old file and leaves its fetch time unchanged, so that
                    // endpoint is retried next pass.
                    if (r.code in 200..299 && body != null && (body.contains("\"events\"") || body.contains("\"results\""))) {
                        // The fetch time is kept only once the file is written, so a failed write
                        // is fetched again next pass.
                        try { File(d.dir, fname(ep)).writeText(body); meta.at[ep] = d.now() } catch (_: Exception) {}
                        fetched = true
                        merge(all, parseEvents(body, key))
                    } else { stale = true; merge(all, parseFile(d, ep, key)) }
                }
            }
            // Fetch times and the block are saved once per pass. A process that dies mid-pass
            // keeps the new files but refetches them next time.
            writeMeta(d, meta)
            return Out(toItems(all.values.toList()), stale)
        } finally { passLock.unlock() }
    }

    private val passLock = ReentrantLock()

    private val DONE = setOf("finished", "cancelled")

    fun toItems(all: List<Event>): List<MatchesFixtures.Item> {
        // Upcoming includes live, postponed and "other", soonest first. Past runs newest first, so
        // at most 25 + 15 items are returned.
        val up = all.filter { it.state !in DONE }.sortedBy { it.kickoffMs }.take(UP_CAP)
        val past = all.filter { it.state in DONE }.sortedByDescending { it.kickoffMs }.take(PAST_CAP)
        return (up + past).map { it.toItem() }
    }

    private fun Event.toItem(): MatchesFixtures.Item =
        MatchesFixtures.Item(home, home.take(12), away, away.take(12), kickoffMs,
            comp, state, homeGoals, awayGoals,
            crest(homeBadge), crest(awayBadge))

    /** Crests use the CDN's "/small" variant; a missing URL yields "". */
    private fun crest(u: String?): String = u?.let { MatchesFeed.crestUrl("$it/small") } ?: ""

    class Deps(val dir: File, val transport: (String) -> Resp, val now: () -> Long,
        val sleep: (Long) -> Unit, val budgetMs: Long = BUDGET_MS)

    class Out(val items: List<MatchesFixtures.Item>, val stale: Boolean)

    class Resp(val code: Int, val body: String?)
}
