package com.melsavo.os

import org.json.JSONObject

/** Remote refresh of the matches block. The branching is driven by injected network calls, and the
 *  only mutation is through a [MatchesCache], which is also the only place that sets legacyPulled.
 *
 *  Flow:
 *    get fails → mark failed
 *    get → no rev and pull available and not yet pulled → ONE legacy pull → plan:
 *       Adopt → cache; NothingChosen → cache empty; Seed → patchBody post → classify:
 *         ClearSeed → cache the seeded value; AdoptServer → cache the server value;
 *         anything else → release the pull claim (setLegacyPulled(false)), mark failed */
object MatchesRefresh {

    class Result(val ok: Boolean, val seedOutcome: MatchesSync.Outcome?)

    /** Result of the legacy pull: Ok with its value, or Failed. */
    sealed class Pull {
        class Ok(val value: JSONObject?) : Pull()
        object Failed : Pull()
    }

    /** @param get fetches the settings root (carries the rev back when present).
     *  @param post sends a patch body and returns the server's response.
     *  @param pull the legacy fetch, or null when there is no legacy fallback.
     *  @param acct the account this is for — stored into the cache with the value. */
    fun run(
        get: () -> JSONObject,
        post: (JSONObject) -> JSONObject,
        cache: MatchesCache,
        pull: (() -> Pull)?,
        nowMs: Long,
        acct: String = ""
    ): Result {
        // A failed fetch returns before the pull check, so no legacy pull is made and no claim is
        // taken or changed.
        val root = try { get() } catch (e: Exception) {
            // Fetch failed: mark failed and return before any pull or claim.
            cache.markFailed(nowMs)
            return Result(ok = false, seedOutcome = null)
        }
        var legacy: JSONObject? = null
        // Set only when this run took the pull path. A failed seed then releases a claim this run
        // set, never one an earlier run left in place.
        var claimedPull = false
        // The legacy pull needs all three: the server sent no rev, a pull function exists, and the
        // cache records no earlier pull.
        if (MatchesSync.revOf(root) == null && pull != null && !cache.legacyPulled()) {
            claimedPull = true
            when (val p = pull()) {
                is Pull.Failed -> {
                    // The claim is never set here, so the next refresh may retry.
                    cache.markFailed(nowMs)
                    return Result(ok = false, seedOutcome = null)
                }
                is Pull.Ok -> { legacy = p.value; cache.setLegacyPulled(true) }
            }
        }
        return when (val plan = MatchesSync.plan(root, legacy)) {
            is MatchesSync.Plan.Adopt -> {
                // A seed outcome is reported only when a legacy value was pulled this run; a plain
                // adopt reports null.
                cache.putServer(plan.value, plan.rev, nowMs, acct)
                Result(ok = true,
                    seedOutcome = if (legacy != null) MatchesSync.Outcome.AdoptServer(plan.value, plan.rev)
                    else null)
            }
            is MatchesSync.Plan.NothingChosen -> {
                // No block was chosen: cache no value under rev 0, with present = false.
                cache.putServer(null, 0, nowMs, acct, present = false)
                Result(ok = true, seedOutcome = null)
            }
            is MatchesSync.Plan.Seed -> {
                val body = MatchesSync.patchBody(plan.value, root)
                val resp = try { post(body) } catch (e: Exception) {
                    // Releasing the claim lets a later refresh pull the legacy value again and
                    // retry the seed.
                    unsetIfNotLanded(claimedPull, cache)
                    cache.markFailed(nowMs)
                    return Result(ok = false, seedOutcome = MatchesSync.Outcome.Keep)
                }
                when (val o = MatchesSync.outcome(resp)) {
                    is MatchesSync.Outcome.ClearSeed -> {
                        // The rev falls back to 1 when the response carries none.
                        cache.putServer(plan.value, resp.optInt("rev", 1), nowMs, acct)
                        Result(ok = true, seedOutcome = o)
                    }
                    is MatchesSync.Outcome.AdoptServer -> {
                        cache.putServer(o.value, o.rev, nowMs, acct)
                        Result(ok = true, seedOutcome = o)
                    }
                    else -> {
                        // Every outcome other than ClearSeed or AdoptServer counts as not landed.
                        unsetIfNotLanded(claimedPull, cache)
                        cache.markFailed(nowMs)
                        Result(ok = false, seedOutcome = o)
                    }
                }
            }
        }
    }

    /** Releases the legacy pull claim when this run made it and the seed did not land. */
    private fun unsetIfNotLanded(claimed: Boolean, cache: MatchesCache) {
        if (claimed) cache.setLegacyPulled(false)
    }

    /** Refresh per account: a cache holding another account's block is wiped first, then [run]
     *  is called for [who]. */
    fun forAccount(who: String, get: () -> JSONObject, post: (JSONObject) -> JSONObject,
                   cache: MatchesCache, pull: (() -> Pull)?, nowMs: Long): Result {
        // The stored block is wiped before [run] whenever the snapshot's acct differs from who.
        if (cache.snap().acct != who) cache.clear()
        return run(get, post, cache, pull, nowMs, who)
    }
}
