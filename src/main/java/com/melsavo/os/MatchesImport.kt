/*
 * Moves a choice pulled from elsewhere onto the server in two steps, with MatchesCache holding the
 * state between them. offer stores the pull as pending JSON tagged with an account. pendingFor
 * re-reads and sanitizes that copy, and confirm or decline then consumes it. Every step checks the
 * account it acts for. confirm re-checks linkedNow after each network call, so an account switch
 * mid-flight never writes one account's data into another's cache.
 */
package com.melsavo.os

import org.json.JSONObject

// Imports the legacy launcher's matches choice: offer() banks a pending copy, confirm() writes it to the server.
// A declined import is remembered per account.
object MatchesImport {
  // Only when the account has no choice yet and nothing is pending or declined: pull once and keep the result as pending.
  fun offer(cache: MatchesCache, who: String, pull: () -> MatchesRefresh.Pull) {
    if (who.isEmpty() || cache.snap().acct != who) return
    if (cache.snap().present || cache.snap().state == "none") return
    if (cache.declined(who) || cache.pendingJson() != null) return
    val parsed = (pull() as? MatchesRefresh.Pull.Ok)?.value ?: return // failed or empty pull: nothing is stored
    cache.setPending(parsed.toString(), who)
  }

  /**
   * Returns a value only when the pending copy was stored for this account and still has content
   * after sanitizing; unparseable JSON gives null rather than an error.
   */
  fun pendingFor(cache: MatchesCache, who: String): JSONObject? {
    val raw = cache.pendingJson() ?: return null
    if (who.isEmpty() || cache.pendingAcct() != who) return null
    return try {
      val o = MatchesSync.sanitize(JSONObject(raw))
      if (MatchesSync.isEmpty(o)) null else o
    } catch (_: Exception) { null }
  }

  /**
   * Applies only to the account the pending copy belongs to. It marks that account so that offer
   * never pulls for it again, then drops the pending copy.
   */
  fun decline(cache: MatchesCache, who: String) {
    if (who.length > 0 && cache.pendingAcct() == who) { cache.setDeclined(who); cache.clearPending() }
  }

  sealed class Confirm {
    object AccountChanged : Confirm()
    object AlreadyHasChoice : Confirm()
    object Failed : Confirm()
    object Imported : Confirm()
    object NothingPending : Confirm()
  }

  // Posts the pending choice unless the server already has one, then stores what the server answered.
  fun confirm(
    cache: MatchesCache,
    boundAcct: String,
    linkedNow: () -> String,
    get: () -> JSONObject?,
    post: (JSONObject) -> JSONObject,
    nowMs: Long,
  ): Confirm {
    val pending = pendingFor(cache, boundAcct) ?: return Confirm.NothingPending
    if (linkedNow() != boundAcct) return Confirm.AccountChanged
    // A failed fetch returns before anything is cleared, so the pending copy stays for a later
    // confirm.
    val current = try { get() ?: return Confirm.Failed } catch (e: Exception) { return Confirm.Failed }
    if (linkedNow() != boundAcct) return Confirm.AccountChanged // never adopt one account's fetch under another's binding
    if (MatchesSync.revOf(current) != null) { // server already has its own choice
      cache.clearPending()
      (MatchesSync.plan(current, null) as? MatchesSync.Plan.Adopt)?.let {
        cache.putServer(it.value, it.rev, nowMs, boundAcct)
      }
      return Confirm.AlreadyHasChoice
    }
    val body = try { MatchesSync.patchBody(pending, current) } catch (e: Exception) { return Confirm.Failed }
    val posted = try { post(body) } catch (e: Exception) { return Confirm.Failed }
    // Clearing the whole cache also drops the pending copy, because the post completed under an
    // account that is no longer linked.
    if (linkedNow() != boundAcct) { cache.clear(); return Confirm.AccountChanged }
    return when (val o = MatchesSync.outcome(posted)) {
      is MatchesSync.Outcome.ClearSeed -> {
        // The value stored is the pending choice that was sent, paired with the reply's rev, which
        // defaults to 1 when the reply has none.
        cache.putServer(pending, posted.optInt("rev", 1), nowMs, boundAcct)
        cache.clearPending(); Confirm.Imported
      }
      is MatchesSync.Outcome.AdoptServer -> { // a conflicted post returns the server's current state; adopt it
        cache.putServer(o.value, o.rev, nowMs, boundAcct)
        cache.clearPending(); Confirm.AlreadyHasChoice
      }
      else -> Confirm.Failed // pending stays for a later retry
    }
  }
}
