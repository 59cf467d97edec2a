// Stands in for cloud.example (CloudApi, through ProStore, MatchesFeed and the matches picker).
// Sign-in is a plain stand-in of a device-code flow: a code is approved after its first poll, for the account
// named by [approveAs]. The licence side always refuses: /api/entitlement and /api/messages answer 403 and no
// token, so Pro features stay locked. The account's data is kept for real: /api/settings holds the matches
// choice with its rev and refuses a stale baseRev with a conflict; /api/me/theme gives the account's stored
// theme (none unless a test stores one); /api/matches, /competitions and /teams answer from matches.json.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.Response
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CloudStandIn : StandIn {
    /** The account a device code is approved for. */
    @Volatile var approveAs = "viewer@cloud.example"
    /** Lifetime of the access tokens given out, in seconds. */
    @Volatile var expiresIn = 3600L

    private class Code(val deviceId: String, val until: Long) { var polled = false }
    private class Access(val acct: String, val until: Long)
    private class Refresh(val acct: String, val deviceId: String)
    private class Account {
        var matches: Any? = null
        var matchesRev: Int? = null
        var theme: JSONObject? = null
        var themeRev = 0L
    }

    private val codes = HashMap<String, Code>()
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, Refresh>()
    private val accounts = HashMap<String, Account>()
    private val rnd = SecureRandom()

    @Synchronized override fun reset() {
        codes.clear(); access.clear(); refresh.clear(); accounts.clear()
        approveAs = "viewer@cloud.example"; expiresIn = 3600L
    }

    /** Stores [theme] (null: none) as [acct]'s theme under a new rev, as the account's website would. */
    @Synchronized fun setTheme(acct: String, theme: JSONObject?) {
        val a = accounts.getOrPut(acct) { Account() }
        a.theme = theme; a.themeRev++
    }

    /** The account an unexpired access token stands for, or null. */
    @Synchronized fun accountOf(token: String?): String? =
        access[token ?: ""]?.takeIf { System.currentTimeMillis() < it.until }?.acct

    private fun token(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tokens(acct: String, deviceId: String): JSONObject {
        val a = token(24); val r = token(32)
        access[a] = Access(acct, System.currentTimeMillis() + expiresIn * 1000)
        refresh[r] = Refresh(acct, deviceId)
        return JSONObject().put("accessToken", a).put("refreshToken", r).put("expiresIn", expiresIn)
    }

    @Synchronized override fun serve(c: Call): Response {
        val route = c.method + " " + c.path
        when (route) {
            "POST /api/device/start" -> {
                val dev = c.body.optString("deviceId")
                if (dev.isEmpty() || dev.length > 64) return StandIns.error(400, "bad_request")
                val code = token(16)
                val user = (0 until 6).joinToString("") { rnd.nextInt(10).toString() }
                codes[code] = Code(dev, System.currentTimeMillis() + 600_000)
                return StandIns.json(JSONObject().put("deviceCode", code).put("userCode", user)
                    .put("verificationUrl", "https://link.example/link?code=$user").put("interval", 3).put("expiresIn", 600))
            }
            "POST /api/device/poll" -> {
                val key = c.body.optString("deviceCode")
                val code = codes[key]?.takeIf { System.currentTimeMillis() < it.until }
                    ?: return StandIns.error(400, "expired")
                if (!code.polled) { code.polled = true; return StandIns.json(JSONObject().put("pending", true)) }
                codes.remove(key)
                accounts.getOrPut(approveAs) { Account() }
                return StandIns.json(tokens(approveAs, code.deviceId)
                    .put("account", JSONObject().put("email", approveAs).put("name", approveAs.substringBefore('@'))))
            }
            "POST /api/token/refresh" -> {
                val r = refresh[c.body.optString("refreshToken")]
                // A refresh token is spent on use, and only the device it was given to may use it.
                if (r == null || r.deviceId != c.body.optString("deviceId")) return StandIns.error(401, "invalid_grant")
                refresh.remove(c.body.optString("refreshToken"))
                return StandIns.json(tokens(r.acct, r.deviceId))
            }
        }
        val who = accountOf(c.bearer) ?: return StandIns.error(401, "unauthorized")
        val acct = accounts.getOrPut(who) { Account() }
        return when (route) {
            "GET /api/entitlement", "GET /api/messages" -> StandIns.error(403, "not_entitled")
            "GET /api/me/theme" -> StandIns.json(JSONObject().put("rev", acct.themeRev).also { o -> acct.theme?.let { o.put("theme", it) } })
            "GET /api/settings" -> StandIns.json(settings(acct))
            "POST /api/settings" -> StandIns.json(patch(acct, c.body))
            "GET /api/matches/competitions" -> StandIns.json(competitions())
            "GET /api/matches/teams" -> teams(c.q("comp") ?: "")
            "GET /api/matches" -> matches(c)
            else -> StandIns.error(404, "not_found")
        }
    }

    private fun settings(a: Account): JSONObject {
        val o = JSONObject().put("settings", JSONObject()).put("revs", JSONObject())
        a.matches?.let { o.getJSONObject("settings").put("matches", it) }
        a.matchesRev?.let { o.getJSONObject("revs").put("matches", it) }
        return o
    }

    /** Applies {patch, baseRev}: matches is set (an object) or cleared (null) only when baseRev is the rev
     *  the account holds; otherwise the reply names the conflict with the current value and rev. */
    private fun patch(a: Account, body: JSONObject): JSONObject {
        val p = body.optJSONObject("patch") ?: JSONObject()
        val applied = JSONArray(); val conflicts = JSONArray(); val invalid = JSONArray()
        for (key in p.keys()) {
            val v = p.get(key)
            if (key != "matches" || (v !is JSONObject && v != JSONObject.NULL)) { invalid.put(key); continue }
            val base = if (body.has("baseRev")) body.optInt("baseRev", -1) else null
            if (base != a.matchesRev) {
                conflicts.put(JSONObject().put("key", key).put("current", a.matches ?: JSONObject.NULL).put("rev", a.matchesRev ?: 0))
                continue
            }
            a.matches = if (v == JSONObject.NULL) null else v
            a.matchesRev = (a.matchesRev ?: 0) + 1
            applied.put(key)
        }
        val o = settings(a).put("applied", applied).put("conflicts", conflicts).put("invalid", invalid)
        if (applied.length() > 0) o.put("rev", a.matchesRev)
        return o
    }

    // ---- matches, from matches.json ----

    private val data by lazy { JSONObject(StandIns.file("matches.json").readText()) }
    private fun list(k: String) = data.getJSONArray(k).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val DAY = 86_400_000L

    /** A fixture's kickoff: its day counts from today (UTC), its time is the UTC time of day. */
    private fun kickoff(f: JSONObject, now: Long): Long {
        val (h, m) = f.getString("time").split(":").map { it.toInt() }
        return now - now % DAY + f.getInt("day") * DAY + (h * 60 + m) * 60_000L
    }

    private fun comp(code: String) = list("competitions").firstOrNull { it.getString("code") == code }

    private fun competitions(): JSONObject {
        val out = JSONArray()
        for (c in list("competitions")) {
            val code = c.getString("code")
            val state = when {
                c.optBoolean("unsupported") -> "unsupported"
                list("fixtures").any { it.getString("comp") == code } -> "live"
                else -> "no_fixtures"
            }
            out.put(JSONObject().put("code", code).put("name", c.getString("name")).put("area", c.getString("area")).put("state", state))
        }
        return JSONObject().put("competitions", out)
    }

    private fun teams(code: String): Response {
        val c = comp(code) ?: return StandIns.error(404, "unknown_competition")
        if (c.optBoolean("unsupported")) return StandIns.json(JSONObject().put("teams", JSONArray()).put("unsupported", JSONArray().put(code)))
        return StandIns.json(JSONObject().put("teams", JSONArray(list("teams").filter { it.getString("comp") == code })))
    }

    private fun matches(c: Call): Response {
        val days = c.q("days")?.toIntOrNull()?.takeIf { it in 1..30 }
        val past = c.q("past")?.toIntOrNull()?.takeIf { it in 0..14 }
        val comps = c.q("comp")?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        val teams = c.q("team")?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()
        if (days == null || past == null || (comps.isEmpty() && teams.isEmpty())) return StandIns.error(400, "bad_request")
        val now = System.currentTimeMillis()
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val byId = list("teams").associateBy { it.getString("id") }
        val served = comps.filter { comp(it)?.optBoolean("unsupported") == false }
        val upcoming = JSONArray(); val results = JSONArray()
        for ((i, f) in list("fixtures").withIndex()) {
            val k = kickoff(f, now)
            if (k < now - past * DAY || k > now + days * DAY) continue
            if (f.getString("comp") !in served && f.getString("home") !in teams && f.getString("away") !in teams) continue
            val finished = k + 2 * 3_600_000L <= now
            val row = JSONObject().put("id", "m$i").put("comp", f.getString("comp")).put("compName", comp(f.getString("comp"))!!.getString("name"))
                .put("kickoff", iso.format(Date(k))).put("status", if (finished) "FINISHED" else if (k <= now) "IN_PLAY" else "SCHEDULED")
                .put("home", byId.getValue(f.getString("home"))).put("away", byId.getValue(f.getString("away")))
            if (finished && f.has("score")) f.getString("score").split("-").let { row.put("score", JSONObject().put("home", it[0].toInt()).put("away", it[1].toInt())) }
            (if (finished) results else upcoming).put(row)
        }
        return StandIns.json(JSONObject().put("matches", upcoming).put("results", results).put("source", "stand-in")
            .put("attribution", "Fixtures: stand-in data").put("fetchedAt", now).put("stale", false).put("incomplete", false)
            .put("unsupported", JSONArray(comps.filter { it !in served })))
    }
}
