/*
 * Checks a signed entitlement token and turns its claims into an Entitlement. verify splits the
 * token into a base64url payload and signature, checks an Ed25519 signature over the payload text
 * against the anchor key, then parses and validates the JSON claims. It returns Verdict.Ok, or
 * Verdict.Bad with a short reason. Signature outcomes are memoized, and allows later tests a
 * parsed entitlement against one feature at a given time.
 */
package com.melsavo.os

import android.util.Base64
import org.json.JSONObject

object EntitlementVerifier {
    const val REQUIRE_V = true
    const val AUD = "infinity-tv"

    /**
     * Android's decoder throws IllegalArgumentException on bad input, which both callers in verify
     * map to "format".
     */
    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    // Small LRU of signature results, keyed by token and the exact key bytes.
    private val sigMemo = object : LinkedHashMap<String, Boolean>(8, 0.75f, true) {
        // With access order on, a lookup refreshes an entry, so a ninth insert evicts the least
        // recently used result.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Boolean>?) = size > 8
    }

    private fun signatureOk(token: String, pub: ByteArray, signed: String, sig: ByteArray): Boolean {
        // ISO-8859-1 maps each byte to one char, so different key bytes never share a cache key.
        val cacheKey = token + "\u0000" + String(pub, Charsets.ISO_8859_1)
        synchronized(sigMemo) { sigMemo[cacheKey] }?.let { return it }
        // Verification runs outside the lock, so two threads may both verify the same token; they
        // store the same result.
        val ok = Ed25519.verify(pub, signed.toByteArray(Charsets.US_ASCII), sig)
        synchronized(sigMemo) { sigMemo[cacheKey] = ok }
        return ok
    }

    /** @param pub raw public key; the token's kid must equal [anchorKid]. */
    fun verify(token: String, ownDeviceId: String, nowMs: Long,
               pub: ByteArray? = Anchor.raw(), anchorKid: String = "0b537b8bba2f",
    ): Verdict {
        if (pub == null) return Verdict.Bad("anchor")
        val parts = token.split('.')
        // Exactly one dot with both sides non-empty: "a.b" passes, while "a.b.c" and ".b" fail.
        if (parts.size != 2 || parts.any { it.isEmpty() }) return Verdict.Bad("format")
        val sig = try { b64(parts[1]) } catch (_: Exception) { return Verdict.Bad("format") }
        // Only LinkageError is mapped to "crypto"; any other exception from verification leaves
        // this method.
        val ok = try { signatureOk(token, pub, parts[0], sig) } catch (_: LinkageError) { return Verdict.Bad("crypto") }
        if (!ok) return Verdict.Bad("signature")
        val p = try { JSONObject(String(b64(parts[0]), Charsets.UTF_8)) } catch (_: Exception) { return Verdict.Bad("format") }
        try {
            if (p.getString("kid") != anchorKid) return Verdict.Bad("kid")
            // isNull is also true for a missing key, so an absent or null "dev" never equals
            // ownDeviceId and fails.
            val dev = if (p.isNull("dev")) null else p.getString("dev")
            if (dev != ownDeviceId) return Verdict.Bad("device")
            val iat = p.getLong("iat"); val exp = p.getLong("exp")
            if (exp <= iat) return Verdict.Bad("format")
            // Claims are in seconds: with nowMs 1000000 and exp 1000, the token is already
            // expired.
            if (nowMs / 1000 >= exp) return Verdict.Bad("expired")
            // Allows iat up to 300 s ahead: at now 1000, iat 1300 passes and 1301 fails.
            if (nowMs / 1000 + 300 < iat) return Verdict.Bad("clock")
            // A missing "v" reads as 0 and fails.
            if (REQUIRE_V && p.optInt("v", 0) != 1) return Verdict.Bad("version")
            if (p.has("v") && p.optInt("v", 0) != 1) return Verdict.Bad("version")
            // optString gives "" for a missing "aud", so it fails too.
            if (p.optString("aud") != AUD) return Verdict.Bad("audience")
            if (p.has("aud") && p.optString("aud") != AUD) return Verdict.Bad("audience")
            val pro = p.getBoolean("pro")
            // "proUntil" is either a number or the literal string "lifetime".
            val untilRaw = p.opt("proUntil")
            val lifetime: Boolean
            val proUntil: Long?
            when {
                untilRaw is String && untilRaw == "lifetime" -> { lifetime = true; proUntil = null }
                untilRaw is Number -> { lifetime = false; proUntil = untilRaw.toLong() }
                else -> return Verdict.Bad("format")
            }
            val feats = p.getJSONArray("features")
            val features = HashSet<String>(); for (i in 0 until feats.length()) features.add(feats.getString(i))
            return Verdict.Ok(Entitlement(
                p.getString("sub"), dev, pro, proUntil, lifetime, features, p.getString("kid"), iat, exp))
        } catch (_: Exception) { return Verdict.Bad("format") }
    }

    /**
     * A proUntilMs equal to nowMs no longer allows the feature.
     */
    fun allows(e: Entitlement, f: ProFeature, nowMs: Long): Boolean =
        e.pro && (f.wire in e.features) && (e.lifetime || (e.proUntilMs != null && e.proUntilMs > nowMs))
}
