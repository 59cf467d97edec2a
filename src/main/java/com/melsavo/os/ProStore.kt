/*
 * Keeps the device's account link (tokens, expiry, display name, signed entitlement, sync times)
 * in the private "pro" preferences and unlocks a feature only while a stored entitlement verifies
 * against the anchor and was synced within GRACE_MS. Linking runs beginPairing, then pollOnce
 * until it returns true. After that, sync rotates the refresh token and fetches a new entitlement.
 * The other methods hand the access token to the matches, relay and inbox helpers, syncing first
 * where noted. Every time check goes through now(), which never returns less than the stored
 * high-water mark "hw".
 */
package com.melsavo.os

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Validates signed entitlements against the pinned trust anchor.
 */
class ProStore(
    ctx: Context,
    private val api: CloudApi = CloudApi(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val anchor: ByteArray? = TrustConfig.anchor(ctx),
    private val anchorKid: String = TrustConfig.kid(ctx),
) {
    companion object {
        /**
         * 15 minutes; not read anywhere in this class.
         */
        const val SYNC_EVERY_MS = 15 * 60_000L
        /**
         * Back-off after a failed sync: 600,000 ms.
         */
        const val RETRY_MS = 10 * 60_000L
        /**
         * Freshness window for the entitlement: 86,400,000 ms.
         */
        const val GRACE_MS = 24L * 3_600_000L
        const val AUTO_LEGACY_SEED = false
    }

    private val prefs = ctx.applicationContext.getSharedPreferences("pro", Context.MODE_PRIVATE)
    private val appCtx = ctx.applicationContext

    // Created on first read and saved with commit(), so later reads and every token call use the
    // same id.
    val deviceId: String
        get() = prefs.getString("dev", null) ?: run {
            val d = UUID.randomUUID().toString()
            prefs.edit().putString("dev", d).commit()
            d
        }
    val signedIn: Boolean get() = prefs.getString("refresh", null) != null
    val needsRelink: Boolean get() = prefs.getBoolean("uncertain", false)

    private fun now(): Long {
        // Clamps the clock to the highest value seen. If the clock reads 1,000 after "hw" reached
        // 5,000, this returns 5,000, so turning the clock back cannot make an old sync or token
        // look current.
        val t = kotlin.math.max(clock(), prefs.getLong("hw", 0L))
        if (t > prefs.getLong("hw", 0L)) prefs.edit().putLong("hw", t).apply()
        return t
    }

    private fun fresh(): Boolean {
        val t = now(); val s = prefs.getLong("synced", 0L)
        // The range 1..t rejects a sync time that was never set (0) and one later than now. For
        // example, synced = 1,000 and t = 1,000 + GRACE_MS fails, because the age must be below
        // GRACE_MS.
        return s in 1..t && t - s < GRACE_MS
    }

    fun has(f: ProFeature): Boolean {
        if (needsRelink) return false
        val tok = prefs.getString("ent", null) ?: return false
        if (!fresh()) return false
        val v = EntitlementVerifier.verify(tok, deviceId, now(), anchor, anchorKid)
        return v is Verdict.Ok && EntitlementVerifier.allows(v.e, f, now())
    }

    fun status(): String {
        if (needsRelink) return "Sign in again (link was interrupted), Free features only"
        val tok = prefs.getString("ent", null)
            ?: return if (signedIn) "Signed in, no verified entitlement yet" else "Not signed in"
        if (!fresh()) return "Needs an online check (last check over 24 h ago), Free features only"
        val v = EntitlementVerifier.verify(tok, deviceId, now(), anchor, anchorKid)
        return when (v) {
            is Verdict.Ok -> if (v.e.pro) "Pro active" else "Signed in, Free plan"
            is Verdict.Bad -> "Entitlement not valid (${v.reason}), Free features only"
        }
    }

    fun lastSyncAgeMs(): Long {
        // Returns -1 when no sync has ever succeeded.
        val s = prefs.getLong("synced", 0L); return if (s == 0L) -1L else now() - s
    }

    /** Offers a one-time import of the legacy matches cache for the linked account. */
    fun offerMatchesImport() {
        // Any exception from building the cache or from the offer is swallowed, and the caller
        // gets nothing back.
        try {
            val acct = linkedAccount()
            MatchesImport.offer(
                MatchesCache(appCtx), acct
            ) { MatchesLegacyPull.fetch(appCtx) }
        } catch (_: Exception) { }
    }

    /**
     * Confirms the pending import for [boundAcct]; fails without any online call
     * unless linked with a valid access token.
     */
    fun confirmMatchesImport(boundAcct: String): MatchesImport.Confirm {
        val acc = prefs.getString("access", null)
        // Fails locally, with no refresh attempt, when the link is uncertain, absent or the access
        // token has expired.
        if (needsRelink || !signedIn || acc == null || now() >= prefs.getLong("accessExp", 0L))
            return MatchesImport.Confirm.Failed
        return MatchesImport.confirm(
            MatchesCache(appCtx), boundAcct, { linkedAccount() }, { api.settings(acc) },
            { api.postSettings(acc, it) }, now()
        )
    }

    fun beginPairing(name: String): Pair<String, JSONObject> {
        val j = api.start(deviceId, name)
        return j.getString("deviceCode") to j
    }

    /** @return true once pairing is no longer pending. */
    fun pollOnce(deviceCode: String): Boolean {
        val j = api.poll(deviceCode)
        if (j.optBoolean("pending")) return false
        // Drops the previous entitlement and sync time before the new account's tokens are stored,
        // so the old account's Pro state is not carried over.
        prefs.edit().remove("ent").remove("synced").commit()
        prefs.edit()
            .putString("access", j.getString("accessToken"))
            .putLong("accessExp", now() + j.optLong("expiresIn", 3600) * 1000 - 60_000)
            .putString("refresh", j.getString("refreshToken"))
            .putBoolean("uncertain", false)
            .putLong("nextTry", 0L)
            .putString("acct", j.optJSONObject("account")?.let {
                // one capped display string
                (it.optString("email", "").ifEmpty { it.optString("name", "") }).take(80)
            } ?: ""
        ).commit()
        AccountSignal.send(appCtx)
        val inline = j.optString("entitlement")
        // An inline entitlement counts as synced only if it verifies. Otherwise has() stays false
        // until sync() succeeds.
        if (inline.isNotEmpty() && acceptEntitlement(inline))
            prefs.edit().putLong("synced", now()).commit()
        return true
    }

    private fun acceptEntitlement(tok: String): Boolean {
        val v = EntitlementVerifier.verify(tok, deviceId, now(), anchor, anchorKid)
        // Only a token that verifies replaces the stored one. A bad token leaves the previous
        // entitlement in place.
        if (v is Verdict.Ok) { prefs.edit().putString("ent", tok).commit(); return true }
        return false
    }

    /**
     * Rotating refresh + signed entitlement fetch.
     * Backs off only after a failed call.
     */
    fun sync(force: Boolean = false): Boolean {
        if (needsRelink) return false
        // If the flag is still set at entry, the last rotation never stored its result, so the
        // refresh token in hand may already be spent. The link is marked uncertain and both tokens
        // are dropped. needsRelink then blocks every path until pollOnce clears "uncertain".
        if (prefs.getBoolean("refreshing", false)) {
            prefs.edit().putBoolean("uncertain", true).remove("access").remove("refresh")
                .putBoolean("refreshing", false).commit()
            try { CustomTheme.onUnlink(appCtx) } catch (_: Exception) {}
            return false
        }
        val refresh = prefs.getString("refresh", null) ?: return false
        val t = now()
        // Honors the back-off unless force is set.
        if (!force && t < prefs.getLong("nextTry", 0L)) return false
        try {
            var access = prefs.getString("access", null)
            if (access == null || t >= prefs.getLong("accessExp", 0L)) {
                // Committed before the network call, so an interrupted rotation is caught by the
                // check above on the next call.
                prefs.edit().putBoolean("refreshing", true).commit()
                // A 401 clears the flag and signs out. Other 4xx errors only clear the flag. A 5xx
                // keeps the flag set, and so does any exception that is not a CloudException. The
                // next sync then treats the rotation as interrupted.
                val r = try {
                    api.refresh(refresh, deviceId)
                } catch (e: CloudException) {
                    // definite rejection only, never a network failure or a 5xx
                    if (e.http == 401) { prefs.edit().putBoolean("refreshing", false).commit(); signOutLocal() }
                    else if (e.http in 400..499) prefs.edit().putBoolean("refreshing", false).commit()
                    // Rethrown so the outer catch sets nextTry.
                    throw e
                }
                access = r.getString("accessToken")
                prefs.edit()
                    .putString("access", access)
                    .putString("refresh", r.getString("refreshToken"))
                    .putLong("accessExp", now() + r.optLong("expiresIn", 3600) * 1000 - 60_000)
                    .putBoolean("refreshing", false)
                    .commit()
            }
            // access is non-null here, either read from prefs or just refreshed.
            val ok = acceptEntitlement(api.entitlement(access!!).getString("token"))
            // Success resets the back-off.
            if (ok) prefs.edit().putLong("synced", now()).putLong("nextTry", 0L).commit()
            return ok
        } catch (e: CloudException) {
            // A 401 while no refresh is pending signs out; any failure schedules a retry.
            if (e.http == 401 && !prefs.getBoolean("refreshing", false)) signOutLocal()
            // For example, a failure at t schedules the next non-forced try for t + 600,000.
            prefs.edit().putLong("nextTry", now() + RETRY_MS).commit()
            return false
        }
    }

    /** The linked account's theme from the server, or null. */
    fun accountTheme(): JSONObject? {
        if (needsRelink || !signedIn) return null
        val acc = prefs.getString("access", null) ?: return null
        // Uses only a current token and never calls sync(). A CloudException becomes null.
        if (now() >= prefs.getLong("accessExp", 0L)) return null
        return try { api.myTheme(acc) } catch (_: CloudException) { null }
    }

    /**
     * Background refresh of the picker cache from the account's settings.
     * I/O: call off the main thread.
     */
    fun refreshMatches(): Boolean {
        val cache = MatchesCache(appCtx)
        if (needsRelink || !signedIn) return false
        val acct = linkedAccount()
        val acc = prefs.getString("access", null)
        if (acc == null || now() >= prefs.getLong("accessExp", 0L)) {
            // A cache stamped for a different account is cleared before being marked failed.
            if (cache.snap().acct != acct) cache.clear()
            cache.markFailed(now())  // failure never calls the rotating refresh path
            return false
        }
        return MatchesRefresh.forAccount(
            acct, { api.settings(acc) }, { api.postSettings(acc, it) }, cache, null, now()
        ).ok
    }

    /** Net for the picker, bound to the current access token. */
    fun matchesNet(): MatchesPicker.Net? {
        if (needsRelink || !signedIn) return null
        if (prefs.getString("access", null) == null ||
            now() >= prefs.getLong("accessExp", 0L))
            // Exceptions from sync() are ignored; the checks below re-read the state, because
            // sync() may have marked the link uncertain or signed out.
            try { sync() } catch (_: Exception) {}
        if (needsRelink || !signedIn) return null
        val acc = prefs.getString("access", null) ?: return null
        if (now() >= prefs.getLong("accessExp", 0L)) return null
        // The object holds the token value read at creation. It keeps using that value after
        // expiry and does not refresh it.
        return object : MatchesPicker.Net {
            override fun settings() = api.settings(acc)
            override fun post(body: JSONObject) = api.postSettings(acc, body)
            override fun competitions() = api.matchesCompetitions(acc)
            override fun teams(comp: String) = api.matchesTeams(acc, comp)
        }
    }

    /** Current access token, syncing first if it is missing or expired; null if unavailable. */
    fun matchesAccess(): String? {
        if (needsRelink || !signedIn) return null
        if (prefs.getString("access", null) == null ||
            now() >= prefs.getLong("accessExp", 0L)) try { sync() } catch (_: Exception) {}
        if (needsRelink || !signedIn) return null
        // Returns null if the token is still missing or expired after the sync attempt.
        return prefs.getString("access", null)?.takeIf { now() < prefs.getLong("accessExp", 0L) }
    }

    // Relay callers share the same token path as the matches helpers.
    fun relayAccess(): String? = matchesAccess()
    fun relayDeviceId(): String = deviceId

    /** The linked account's display name, "" when none. */
    fun linkedAccount(): String = prefs.getString("acct", null) ?: ""

    /**
     * The `sub` claim of the stored entitlement, read without verifying it.
     * Empty when unavailable.
     */
    fun linkedSub(): String = try {
        val tok = prefs.getString("ent", null) ?: ""
        // Takes the first dot-separated segment as the JSON claims and decodes it as URL-safe
        // Base64 without padding. Any parse or decode error yields "".
        val b64 = tok.split(".").firstOrNull().orEmpty()
        if (b64.isEmpty()) "" else JSONObject(String(
            Base64.decode(b64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            Charsets.UTF_8
        )).optString("sub", "")
    } catch (_: Exception) { "" }

    /** Fetches the inbox and verifies its signed token. */
    fun fetchMessages(): AlertsVerdict? {
        val sub = linkedSub()
        // Without a sub, no network call is made.
        if (sub.isEmpty()) return null
        val acc = matchesAccess() ?: return null
        // The inbox token is checked against this device and the sub read from the stored
        // entitlement.
        return AlertsVerifier.verify(
            api.messages(acc).optString("token", ""), deviceId, sub, now(), anchor, anchorKid
        )
    }

    /** Drops the link and its cached data on this device only. */
    fun signOutLocal() {
        // Each cleanup has its own try, so one failure does not skip the rest.
        try { CustomTheme.onUnlink(appCtx) } catch (_: Exception) {}
        try { MatchesCache(appCtx).clear() } catch (_: Exception) {}
        try { MatchesFeed.clear(File(appCtx.filesDir, "matches-feed")) } catch (_: Exception) {}
        // Only these keys are removed. "dev", "hw", "uncertain", "nextTry" and "accessExp" stay.
        prefs.edit()
            .remove("acct").remove("access").remove("refresh").remove("ent").remove("synced")
            .commit()
        // Sent after the keys are committed, so the stored link is already gone when it is sent.
        AccountSignal.send(appCtx)
    }
}
