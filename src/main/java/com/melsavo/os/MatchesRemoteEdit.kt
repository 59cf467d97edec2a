package com.melsavo.os

import org.json.JSONArray
import org.json.JSONObject

/** Remote editor handling for the matches block: a pure JSON bridge. Every write body is built by
 *  the shared [MatchesSync.patchBody] and every write outcome classified by [MatchesSync.outcome]. */
class MatchesRemoteEdit(private val net: MatchesPicker.Net?) {

    private fun fail(e: String) = JSONObject().put("ok", false).put("error", e)
    /**
     * An exception and a null result both become null, so callers answer "unavailable" for either.
     */
    private fun <T> guarded(f: () -> T?): T? = try { f() } catch (e: Exception) { null }

    /** Routes one message. Ops: selection | comps | teams | save | reset. */
    fun handle(req: JSONObject): JSONObject {
        // With no net, every op, unknown ones included, answers "unavailable".
        val n = net ?: return fail("unavailable")
        return when (req.optString("op")) {
            "selection" -> selection(n)
            "comps" -> comps(n)
            "teams" -> teams(n, req.optString("comp"))
            "save" -> save(n, req, reset = false)
            "reset" -> save(n, req, reset = true)
            else -> fail("unknown op")
        }
    }

    /** Returns the rev, whether a matches block exists (chosen), and the sanitized block. */
    private fun selection(n: MatchesPicker.Net): JSONObject {
        val root = guarded { n.settings() } ?: return fail("unavailable")
        val block = root.optJSONObject("settings")?.optJSONObject("matches")
        // The rev is -1 when the root carries none; a missing block gives chosen false and an
        // empty sanitized value.
        return JSONObject()
            .put("ok", true).put("rev", MatchesSync.revOf(root) ?: -1)
            .put("chosen", block != null)
            .put("value", block.sanitizedJson())
    }

    /**
     * A null receiver is sanitized as an empty object. Only the comps and teams arrays are
     * returned, and getJSONArray throws if sanitize leaves one out.
     */
    private fun JSONObject?.sanitizedJson(): JSONObject {
        val clean = MatchesSync.sanitize(this ?: JSONObject())
        return JSONObject().put("comps", clean.getJSONArray("comps"))
            .put("teams", clean.getJSONArray("teams"))
    }

    /** Up to 60 competitions, each with its state. */
    private fun comps(n: MatchesPicker.Net): JSONObject {
        val list = MatchesEditorModel.parseCompetitions(guarded { n.competitions() })
            ?: return fail("unavailable")
        return JSONObject().put("ok", true).put("comps", JSONArray(list.take(60).map {
            JSONObject().put("code", it.code).put("name", it.name).put("area", it.area)
                .put("state", when (it.state) {
                    MatchesEditorModel.State.LIVE -> "live"
                    MatchesEditorModel.State.NO_FIXTURES -> "no_fixtures"
                    else -> "unsupported"
                })
        }))
    }

    /** A comp code outside [A-Za-z0-9_-]{1,16} is refused without being forwarded. Returns up to
     *  200 teams with the partial/stale flags and the shared "none" predicate. */
    private fun teams(n: MatchesPicker.Net, comp: String): JSONObject {
        // Checked before any network call. "PL" passes; "a b" or a 17-character code is refused.
        if (!comp.matches(Regex("^[A-Za-z0-9_-]{1,16}$"))) return fail("bad competition")
        val t = MatchesEditorModel.parseTeamResult(guarded { n.teams(comp) })
            ?: return fail("unavailable")
        return JSONObject()
            .put("ok", true).put("partial", t.partial).put("stale", t.stale)
            .put("none", t.trulyNone())
            .put("teams", JSONArray(t.teams.take(200).map {
                // short and comp are left out when null.
                JSONObject().put("id", it.id).put("name", it.name).apply {
                    it.short?.let { s -> put("short", s) }
                    it.comp?.let { c -> put("comp", c) }
                }
            }))
    }

    /** Writes the sent value (or clears the block on reset) under the rev the caller last saw, and
     *  classifies the result. A conflict carries the server's rev and block back. */
    private fun save(n: MatchesPicker.Net, req: JSONObject, reset: Boolean): JSONObject {
        // A missing or negative rev sends no revs object; rev 7 gives {"revs":{"matches":7}}.
        val rev = req.optInt("rev", -1)
        val seen = if (rev >= 0) JSONObject().put("revs", JSONObject().put("matches", rev))
            else JSONObject()
        val body = if (reset) MatchesSync.patchBody(null, seen)
            else MatchesSync.patchBody(
                req.optJSONObject("value") ?: return fail("bad value"), seen)
        val resp = guarded { n.post(body) } ?: return fail("unavailable")
        // The block as written into the body is passed to outcome, together with the reset flag.
        val want = body.optJSONObject("patch")?.optJSONObject("matches")
        return when (val o = MatchesSync.outcome(resp, want, isReset = reset)) {
            is MatchesSync.Outcome.ClearSeed -> JSONObject()
                .put("ok", true).put("rev", resp.optInt("rev", -1))
            is MatchesSync.Outcome.AdoptServer -> JSONObject()
                .put("ok", false).put("error", "conflict")
                .put("rev", o.rev).put("value", o.value.sanitizedJson())
            else -> fail("not saved")
        }
    }
}
