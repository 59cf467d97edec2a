package com.melsavo.os

import org.json.JSONArray
import org.json.JSONObject

object MatchesSync {
    const val KEY = "matches"

    // Input hardening: codes [A-Za-z0-9_-]{1,16}; team id `${sport}:${id}`; names 1..60.
    private val CODE = Regex("^[A-Za-z0-9_-]{1,16}$")
    /**
     * Team ids need a lowercase prefix of 1..4 letters, a colon, then 1..32 code characters, e.g.
     * "fb:1234".
     */
    private val TEAM_ID = Regex("^[a-z]{1,4}:[A-Za-z0-9_-]{1,32}$")

    sealed class Plan {
        // A null value means the server holds no matches value, so the local one is cleared.
        class Adopt(val value: JSONObject?, val rev: Int) : Plan()
        class Seed(val value: JSONObject) : Plan()
        object NothingChosen : Plan()
    }

    fun revOf(get: JSONObject): Int? {
        // Null when revs or its matches entry is missing. A non-numeric entry reads as -1 and also
        // ends up null.
        val r = get.optJSONObject("revs")?.takeIf { it.has(KEY) }?.optInt(KEY, -1) ?: return null
        return r.takeIf { it >= 0 }
    }

    /** The first-contact decision. When the server reports a rev, adopt its (sanitized) value, which may be null.
     *  Otherwise seed with the sanitized local value, unless that is missing or empty: then nothing was chosen. */
    fun plan(get: JSONObject, localSeed: JSONObject?): Plan {
        val rev = revOf(get)
        if (rev != null) {
            // A reported rev always wins. Missing settings or matches still yields Adopt, with a
            // null value.
            val remote = get.optJSONObject("settings")?.optJSONObject(KEY)?.let { sanitize(it) }
            return Plan.Adopt(remote, rev)
        }
        // A local value whose every entry is dropped by sanitize counts as empty and is never
        // seeded.
        val seed = localSeed?.let { sanitize(it) }
        return if (seed != null && !isEmpty(seed)) Plan.Seed(seed) else Plan.NothingChosen
    }

    /** PATCH body for a push at baseRev = the rev the server last reported. value null clears the override. */
    fun patchBody(value: JSONObject?, getBefore: JSONObject): JSONObject =
        JSONObject()
            .put("patch", JSONObject().put(KEY, if (value == null) JSONObject.NULL else sanitize(value)))
            .also { revOf(getBefore)?.let { r -> it.put("baseRev", r) } }

    /** Whether the reply is a satisfied clear/set: the applied value equals what was just sent (a reset has
     *  none in the reply). */
    fun alreadyHolds(post: JSONObject, sent: JSONObject?, isReset: Boolean): Boolean {
        // Any invalid entry naming matches fails the check, even for a reset.
        post.optJSONArray("invalid")?.let { for (i in 0 until it.length()) if (it.optString(i) == KEY) return false }
        val applied = post.optJSONObject("settings") ?: return false
        val got = applied.optJSONObject(KEY)
        // A reset holds when the key is absent or JSON null. sent is not consulted.
        if (isReset) return !applied.has(KEY) || applied.isNull(KEY)
        val s = sent ?: return false
        if (got == null) return false
        // Both sides go through sanitize, so unknown fields and invalid entries on either side
        // cause no mismatch. Array order still matters.
        return sanitize(got).toString() == sanitize(s).toString()
    }

    /** A PATCH result decided straight off the reply.
     *  - AdoptServer: a conflict on matches — adopt the server's value (null if it has none) and its rev.
     *  - ClearSeed: matches was applied, or the reply already holds what was sent (or an applied reset).
     *  - Keep: anything else; the seed stays. */
    sealed class Outcome {
        class AdoptServer(val value: JSONObject?, val rev: Int) : Outcome()
        object ClearSeed : Outcome()
        object Keep : Outcome()
    }

    fun outcome(post: JSONObject, sent: JSONObject? = null, isReset: Boolean = false): Outcome {
        // applied is checked first, so it wins even when the same reply also lists a conflict on
        // matches.
        post.optJSONArray("applied")?.let { applied ->
            if ((0 until applied.length()).any { applied.optString(it) == KEY }) return Outcome.ClearSeed
        }
        post.optJSONArray("conflicts")?.let { conflicts ->
            for (i in 0 until conflicts.length()) {
                val c = conflicts.optJSONObject(i) ?: continue
                if (c.optString("key") != KEY) continue
                val current = c.optJSONObject("current")?.let { sanitize(it) }  // null → clear
                // rev is -1 when the conflict carries none.
                val rev = c.optInt("rev", -1)
                return Outcome.AdoptServer(current, rev)
            }
        }
        // ClearSeed needs an exact value-equals-what-we-sent match; a reset carries no value.
        if (alreadyHolds(post, sent, isReset)) return Outcome.ClearSeed
        return Outcome.Keep
    }

    /** True when there are no comps and no teams. */
    fun isEmpty(v: JSONObject): Boolean =
        (v.optJSONArray("comps")?.length() ?: 0) == 0 && (v.optJSONArray("teams")?.length() ?: 0) == 0

    // Display-name guard: ≤60 chars and no ASCII control bytes or markup angle brackets.
    // Deliberately NO bidirectional-control stripping — RTL names must survive.
    private fun sanitizeText(s: String?, maxLen: Int = 60): String? {
        // The limit applies after trimming. A missing field arrives as an empty string and is
        // rejected here.
        val t = s?.trim() ?: return null
        if (t.isEmpty() || t.length > maxLen) return null
        // A name with any forbidden character is rejected whole, not stripped.
        if (t.any { it.code <= 0x1F || it == '<' || it == '>' }) return null
        return t
    }

    /** Trims a value to schema: invalid or over-long display fields, non-matching ids, duplicates and unknown
     *  fields are dropped, never rejecting the whole value. Caps: 30 comps, 100 teams.
     *  Team fields: id (required), name (required), short (optional), comp (optional). */
    fun sanitize(v: JSONObject): JSONObject {
        val comps = JSONArray()
        val compCodes = HashSet<String>()
        v.optJSONArray("comps")?.let { arr ->
            for (i in 0 until arr.length()) {
                // The cap counts only kept entries, so invalid ones do not use up the 30.
                if (comps.length() >= 30) break
                val c = arr.optJSONObject(i) ?: continue
                val code = c.optString("code")
                val name = sanitizeText(c.optString("name")) ?: continue
                // add runs only for a valid code on an entry with a valid name, so a rejected
                // entry never reserves a code. The first valid duplicate wins.
                if (!CODE.matches(code) || !compCodes.add(code)) continue
                comps.put(JSONObject().put("code", code).put("name", name))
            }
        }
        val teams = JSONArray()
        val teamIds = HashSet<String>()
        v.optJSONArray("teams")?.let { arr ->
            for (i in 0 until arr.length()) {
                if (teams.length() >= 100) break
                val t = arr.optJSONObject(i) ?: continue
                val id = t.optString("id")
                val name = sanitizeText(t.optString("name")) ?: continue
                if (!TEAM_ID.matches(id) || !teamIds.add(id)) continue
                val team = JSONObject().put("id", id).put("name", name)
                // short is capped at 12 chars. An invalid one is dropped and the team kept.
                sanitizeText(t.optString("short", null), 12)?.let { team.put("short", it) }
                var comp: String? = if (t.has("comp")) t.optString("comp") else null
                // Only the code format is checked, not whether that comp appears in comps.
                if (comp != null && !CODE.matches(comp)) comp = null  // an invalid comp is dropped, the team kept
                if (comp != null) team.put("comp", comp)
                teams.put(team)
            }
        }
        // Both arrays are always present, even when empty.
        return JSONObject().put("comps", comps).put("teams", teams)
    }
}
