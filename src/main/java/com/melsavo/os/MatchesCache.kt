package com.melsavo.os

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/** Last-known-good mirror of the cloud matches config + the legacy
 *  adopt-selection state. Kept apart from [MatchesSync]'s logic so each stays small.
 *
 *   - "state"  one of {"none","chosen","empty"}.
 *   - "value"  canonical chosen JSON, present iff state==chosen.
 *   - "rev"    last accepted serve revision.
 *   - "good"   lastGoodMs (0 = never a good refresh).
 *   - "fail"   lastFailMs (freshness only: never touches state/value/rev).
 *   - "acct" / "present"  which account this mirror belongs to and whether a
 *     personal record existed.
 *
 *  The mirror is only written from a SERVER answer or [clear]ed; a FAILED
 *  refresh only bumps the freshness, so it never downgrades a chosen record.
 *
 *   - "pend_json"  the legacy adopt-selection awaiting confirm (null = none).
 *   - "pend_acct"  the account that pending belongs to.
 *   - "declined"   accounts that declined the one-time confirm (never re-ask).
 *   - "pulled"     legacy one-shot done.
 *
 *  The legacy keys stay device-wide. */
class MatchesCache(ctx: Context) {
    private val app = ctx.applicationContext
    /**
     * Mirror and legacy keys live in separate files, so clear() wipes only the mirror and pending,
     * declined and pulled survive it.
     */
    private val sp = ctx.applicationContext.getSharedPreferences("matches_cache_v1", Context.MODE_PRIVATE)
    private val lg = app.getSharedPreferences("matches_legacy_v1", Context.MODE_PRIVATE)

    /** Consistent read of the current mirror. */
    fun snap(): Snap {
        // Missing keys read as state "none", rev -1, good and fail 0.
        val state = sp.getString("state", "none") ?: "none"
        // write-time sanitize is upstream, this is a read-time DEFENSE against a
        // tampered/corrupt mirror.
        val value = if (state == "chosen") {
            try {
                sp.getString("value", null)?.let { MatchesSync.sanitize(JSONObject(it)) }
            } catch (e: Exception) { null }
        } else null
        // A chosen state whose value is missing, unparseable or rejected by sanitize is reported
        // as "none", so Snap never holds chosen with a null value.
        return Snap(
            if (state == "chosen" && value == null) "none" else state,
            value,
            sp.getInt("rev", -1),
            sp.getLong("good", 0L),
            sp.getLong("fail", 0L),
            sp.getString("acct", "") ?: "",
            sp.getBoolean("present", false)
        )
    }

    class Snap(
        val state: String,
        val value: JSONObject?,
        val rev: Int,
        val lastGoodMs: Long,
        val lastFailMs: Long,
        val acct: String = "",
        val present: Boolean = false
    )

    /** Commit a server answer for an account. A record becomes chosen; an empty
     *  or absent record clears. Sets rev and good, resets fail. */
    fun putServer(value: JSONObject?, rev: Int, nowMs: Long, acct: String = "", present: Boolean = true) {
        // write-time sanitize: an empty (all-empty) result writes "empty" not
        // "chosen" so an ambiguous not-chosen can never be mirrored as chosen.
        val sanitized = value?.let { MatchesSync.sanitize(it) }
        /**
         * rev, good, fail, acct and present go into the same edit as state and value, so one apply
         * commits them together.
         */
        val e = sp.edit()
            .putBoolean("present", present)
            .putString("acct", acct)
            .putInt("rev", rev).putLong("good", nowMs).putLong("fail", 0L)
        if (sanitized != null && !MatchesSync.isEmpty(sanitized)) {
            e.putString("state", "chosen").putString("value", sanitized.toString())
        } else {
            // value is removed so an earlier chosen JSON can't linger under an "empty" state.
            e.putString("state", "empty").remove("value")
        }
        e.apply()
    }

    /**
     * Touches only fail; state, value, rev and good stay as the last server answer left them.
     */
    fun markFailed(nowMs: Long) { sp.edit().putLong("fail", nowMs).apply() }

    /** Clear the mirror. */
    fun clear() { sp.edit().clear().apply() }

    // pending adopt-selection

    fun pendingJson(): String? = lg.getString("pend_json", null)
    fun pendingAcct(): String = lg.getString("pend_acct", "") ?: ""
    fun setPending(json: String, acct: String) {
        lg.edit().putString("pend_json", json).putString("pend_acct", acct).apply()
    }
    fun clearPending() { lg.edit().remove("pend_json").remove("pend_acct").apply() }
    fun declined(acct: String): Boolean = acct in (lg.getStringSet("declined", emptySet()) ?: emptySet())
    fun setDeclined(acct: String) {
        val s = lg.getStringSet("declined", emptySet()) ?: emptySet()
        // The set from getStringSet must not be modified in place, so s + acct builds a new one;
        // declining twice adds nothing.
        lg.edit().putStringSet("declined", (s + acct).toSet()).apply()
    }
    fun legacyPulled(): Boolean = lg.getBoolean("pulled", false)
    fun setLegacyPulled(v: Boolean) { lg.edit().putBoolean("pulled", v).apply() }
}
