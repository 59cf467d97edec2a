package com.melsavo.os

import org.json.JSONArray
import org.json.JSONObject

/** Card-editor model: owns the checked competitions and teams and builds the
 *  save/reset bodies from them.
 */
class MatchesEditorModel(start: JSONObject?) {
    class Comp(val code: String, val name: String, val area: String, val state: State)
    enum class State { LIVE, NO_FIXTURES, UNSUPPORTED }

    class Team(val id: String, val name: String, val short: String?, val comp: String?)

    /**
     * Insertion order is kept, so value() lists comps and teams in load-then-toggle order.
     */
    private val comps = LinkedHashMap<String, String>()  // code -> name
    private val teams = LinkedHashMap<String, JSONObject>() // id -> minimal {id,name,short?,comp?}

    init {
        // one sanitize at open: every later compute reads this validated snapshot.
        val s = MatchesSync.sanitize(start ?: JSONObject())
        /**
         * getJSONArray throws if "comps" or "teams" is missing, so init depends on sanitize
         * returning both arrays.
         */
        val ca = s.getJSONArray("comps")
        for (i in 0 until ca.length()) {
            val o = ca.getJSONObject(i)
            comps[o.getString("code")] = o.getString("name")
        }
        val ta = s.getJSONArray("teams")
        for (i in 0 until ta.length()) {
            val o = ta.getJSONObject(i)
            teams[o.getString("id")] = o
        }
    }

    fun hasComp(code: String) = comps.containsKey(code)
    fun hasTeam(id: String) = teams.containsKey(id)

    /** Toggle a competition leaf. UNSUPPORTED are disabled (no change). Returns true if changed. */
    fun toggleComp(c: Comp): Boolean {
        if (!selectable(c)) return false
        // remove returns null only when the code was absent, so one call both unchecks and checks.
        if (comps.remove(c.code) == null) comps[c.code] = c.name
        return true
    }

    fun toggleTeam(t: Team) {
        if (teams.remove(t.id) == null) {
            teams[t.id] = JSONObject().put("id", t.id).put("name", t.name)
                .also { o -> t.short?.let { o.put("short", it) }; t.comp?.let { o.put("comp", it) } }
        }
    }

    fun clearAll() { comps.clear(); teams.clear() }

    // counts
    fun isEmpty() = comps.isEmpty() && teams.isEmpty()
    /**
     * True while under the cap: 30 competitions, 100 teams. The toggle methods don't consult
     * these.
     */
    fun canAddComp() = comps.size < 30
    fun canAddTeam() = teams.size < 100

    /** Canonical save value, passed through sanitize. */
    fun value(): JSONObject {
        val c = JSONArray(); comps.forEach { (k, v) -> c.put(JSONObject().put("code", k).put("name", v)) }
        val t = JSONArray(); teams.values.forEach { t.put(it) }
        // Passing the rebuilt body through sanitize again keeps save output in the same shape the
        // mirror and init read.
        return MatchesSync.sanitize(JSONObject().put("comps", c).put("teams", t))
    }

    /** Body to save the current set against the record read before. */
    fun saveBody(getBefore: JSONObject): JSONObject = MatchesSync.patchBody(value(), getBefore)

    /** Body to reset the selection against the record read before. */
    fun resetBody(getBefore: JSONObject): JSONObject = MatchesSync.patchBody(null, getBefore)

    companion object {
        fun selectable(c: Comp) = c.state != State.UNSUPPORTED

        /** Parse a competitions body. Returns null when the list is missing.
         *  Invalid items are dropped. */
        fun parseCompetitions(json: JSONObject?): List<Comp>? {
            val arr = json?.optJSONArray("competitions") ?: return null
            val out = ArrayList<Comp>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val code = o.optString("code")
                val name = o.optString("name")
                // Code must be 1 to 16 letters, digits, '_' or '-', and the name non-blank. Any
                // other state, including a missing one, becomes UNSUPPORTED, which is not
                // selectable.
                if (!code.matches(Regex("^[A-Za-z0-9_-]{1,16}$")) || name.isBlank()) continue
                val st = when (o.optString("state")) {
                    "live" -> State.LIVE
                    "no_fixtures" -> State.NO_FIXTURES
                    else -> State.UNSUPPORTED
                }
                // Name is cut to 60 chars and area to 40; a missing area becomes "".
                out.add(Comp(code, name.take(60), o.optString("area").take(40), st))
            }
            return out
        }

        /** Parse a teams body. null when the list is missing. */
        fun parseTeams(json: JSONObject?): List<Team>? {
            val arr = json?.optJSONArray("teams") ?: return null
            val out = ArrayList<Team>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                val name = o.optString("name")
                // Id is 1 to 4 lowercase letters, a colon, then 1 to 32 of letters, digits, '_' or
                // '-', e.g. "ab:T_1". A short name over 12 chars or blank becomes null.
                if (!id.matches(Regex("^[a-z]{1,4}:[A-Za-z0-9_-]{1,32}$")) || name.isBlank()) continue
                out.add(Team(id, name.take(60), o.optString("short").takeIf { it.isNotBlank() && it.length <= 12 },
                    o.optString("comp").takeIf { it.isNotBlank() }))
            }
            return out
        }

        class TeamResult(val teams: List<Team>, val partial: Boolean, val hint: String?,
                         val stale: Boolean, val unsupported: List<String>) {
            /** True iff no teams AND no warning/flag. */
            fun trulyNone() = teams.isEmpty() && !partial && hint == null && !stale && unsupported.isEmpty()
        }

        /** Same posture as competitions: null when the list is missing, per-item
         *  sanitize, warnings carried along. */
        fun parseTeamResult(json: JSONObject?): TeamResult? {
            val teams = parseTeams(json) ?: return null
            // json is non-null here because parseTeams returns null for null input.
            val unsup = json!!.optJSONArray("unsupported")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                ?: emptyList()
            return TeamResult(teams,
                json.optBoolean("partial", false),
                json.optString("hint").takeIf { it.isNotEmpty() },
                json.optBoolean("stale", false),
                unsup)
        }

        class Envelope(val stale: Boolean, val staleSince: Long?, val reason: String?,
                       val incomplete: Boolean, val unsupported: List<String>, val hint: String?)

        /** Parse the shared {stale,staleSince?,reason?} envelope. null when absent or an error. */
        fun parseEnvelope(json: JSONObject?): Envelope? {
            /**
             * The mere presence of an "error" key, whatever its value, yields null.
             */
            if (json == null || json.has("error")) return null
            /**
             * An absent or JSON-null staleSince maps to null; a non-numeric one reads as 0 through
             * optLong.
             */
            val since = if (json.isNull("staleSince") || !json.has("staleSince")) null else json.optLong("staleSince")
            return Envelope(json.optBoolean("stale", false), since, json.optString("reason").takeIf { it.isNotEmpty() },
                json.optBoolean("incomplete", false), json.optJSONArray("unsupported")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                json.optString("hint").takeIf { it.isNotEmpty() })
        }
    }
}
