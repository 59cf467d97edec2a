/*
 * open must run first. It stores the whole settings reply as before and builds the editor model
 * from settings.matches. save and reset then build their bodies from that model and before. Each
 * post reply goes through MatchesSync.outcome, and a success or conflict rewrites before to hold
 * only the new matches rev, so the next save is based on it.
 */
package com.melsavo.os

import org.json.JSONObject

// Matches picker over injected network calls: loads the account settings, lists competitions and teams,
// and saves or resets the choice against the server revision it was loaded from.
class MatchesPicker(private val net: Net) {
  interface Net {
    fun settings(): JSONObject?
    fun post(body: JSONObject): JSONObject?
    fun competitions(): JSONObject?
    fun teams(comp: String): JSONObject?
  }

  sealed class Save {
    class Saved(val rev: Int) : Save()
    object Conflict : Save() // model and rev adopted from the server's current state
    object Stale : Save()    // the account changed mid-flight
    object Failed : Save()
  }

  private var before = JSONObject() // the server revs this editor is based on
  var model = MatchesEditorModel(null)
    private set
  /**
   * Volatile so a write from one thread is seen by another. In this class it is only ever set to
   * true, so once an account change is seen, every later failed post reports Stale.
   */
  @Volatile var stale = false
    private set

  class AccountChanged : Exception("account changed")

  // Run one network call: AccountChanged marks the picker stale; any failure yields null.
  private fun <T> call(f: () -> T?): T? = try {
    f()
  } catch (_: AccountChanged) { stale = true; null } catch (_: Exception) { null }

  // Load the account's current settings into the editor model.
  fun open(): Boolean {
    val r = call { net.settings() } ?: return false
    before = r
    model = MatchesEditorModel(r.optJSONObject("settings")?.optJSONObject("matches"))
    return true
  }

  fun competitions(): List<MatchesEditorModel.Comp>? = call { net.competitions() }?.let { MatchesEditorModel.parseCompetitions(it) }

  fun teams(comp: String): MatchesEditorModel.Companion.TeamResult? = call { net.teams(comp) }?.let {
    MatchesEditorModel.parseTeamResult(it)
  }

  fun save(): Save = send(model.saveBody(before), reset = false)

  // Explicit reset: clears the choice.
  fun reset(): Save = send(model.resetBody(before), reset = true)

  private fun send(body: JSONObject, reset: Boolean): Save {
    // A null reply reports Stale when this call or any earlier one hit AccountChanged.
    val r = (call { net.post(body) } ?: return if (stale) Save.Stale else Save.Failed)
    val sent = body.optJSONObject("patch")?.optJSONObject("matches")
    return when (val o = MatchesSync.outcome(r, sent, reset)) {
      is MatchesSync.Outcome.ClearSeed -> { keepRev(r.optInt("rev", -1)); if (reset) model = MatchesEditorModel(null); Save.Saved(r.optInt("rev", -1)) }
      is MatchesSync.Outcome.AdoptServer -> { model = MatchesEditorModel(o.value); keepRev(o.rev); Save.Conflict }
      else -> Save.Failed
    }
  }

  private fun keepRev(rev: Int) { if (rev >= 0) before = JSONObject().put("revs", JSONObject().put("matches", rev)) }
}
