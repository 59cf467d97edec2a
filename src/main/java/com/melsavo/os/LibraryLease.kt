/*
 * Checks a two-part token (encoded payload, then signature) against a body and returns either an
 * Ok holding the lease claims or a Verdict with null ok and a reason code. The Ed25519 signature
 * is checked before the payload is decoded, so unsigned JSON is never parsed. The claims are then
 * tested in a fixed order, and the first failure decides the reason. The caller must supply the
 * current time and the last accepted iat for this tv.
 */
package com.melsavo.os

import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Client-side verification of a LibraryLease v1: an Ed25519-signed payload
 * checked for version, aud, kid, tv, account, mode, time window, body length
 * and body hash. sub mismatch is enforced ONLY when the caller is linked
 * (linkedSub nonempty). Anti-replay: iat >= lastIat.
 * Freshness: exp must be later than the caller's nowSec.
 */
object LibraryLease {
    const val AUD = "infinity-library"
    const val PREFIX = "infinity-library-lease-v1\n"
    const val MAX_LEASE_SEC = 86_400L
    const val IAT_SKEW_SEC = 120L
    const val MAX_BODY = 4 * 1024 * 1024
    /**
     * Caps the token length before any decoding or signature work is done.
     */
    private const val MAX_TOKEN = 2048

    // mode: "pro" or "everyone".
    class Ok(val sub: String, val tv: String, val mode: String,
             val iat: Long, val exp: Long, val n: Int, val bh: String, val len: Int)
    class Verdict(val ok: Ok?, val reason: String)

    private fun bad(r: String) = Verdict(null, r)

    private fun b64u(s: String): ByteArray? = try {
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (e: Exception) { null }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Yields null for a missing key, a JSON null or a non-string value, so any such value fails
     * the equality checks below.
     */
    private fun JSONObject.str(k: String): String? =
        if (has(k) && !isNull(k)) opt(k) as? String else null
    /**
     * Accepts only Int or Long; any other type, such as a Double, yields null and the claim is
     * rejected.
     */
    private fun JSONObject.num(k: String): Long? =
        if (has(k) && !isNull(k)) when (val v = opt(k)) {
            is Int -> v.toLong(); is Long -> v; else -> null
        } else null

    fun verify(token: String, body: ByteArray, tvId: String, linkedSub: String,
               lastIat: Long, nowSec: Long, pub: ByteArray?, kid: String): Verdict {
        if (pub == null) return bad("no_anchor")
        if (token.length > MAX_TOKEN) return bad("lease_size")
        val parts = token.split(".")
        if (parts.size != 2 || parts[0].isEmpty() || parts[1].isEmpty())
            return bad("lease_shape")
        val sig = b64u(parts[1]) ?: return bad("lease_shape")
        // The signature covers the prefix plus the still-encoded payload text, so a re-encoded
        // payload with the same JSON fails here.
        if (!Ed25519.verify(pub, (PREFIX + parts[0]).toByteArray(Charsets.US_ASCII), sig))
            return bad("lease_signature")
        val p = b64u(parts[0]) ?: return bad("lease_shape")
        val j = try { JSONObject(String(p, Charsets.UTF_8)) } catch (e: Exception) { return bad("lease_shape") }
        if (j.num("v") != 1L) return bad("lease_version")
        if (j.str("aud") != AUD) return bad("lease_aud")
        if (j.str("kid") != kid) return bad("lease_kid")
        val tv = j.str("tv")
        if (tv.isNullOrEmpty() || tv != tvId) return bad("lease_tv")
        val sub = j.str("sub")
        if (sub.isNullOrEmpty()) return bad("lease_sub")
        if (linkedSub.isNotEmpty() && sub != linkedSub) return bad("lease_account")
        val mode = j.str("mode")
        if (mode == null || (mode != "pro" && mode != "everyone")) return bad("lease_mode")
        val iat = j.num("iat") ?: return bad("lease_time")
        val exp = j.num("exp") ?: return bad("lease_time")
        // Example: iat 1000 with exp 87400 passes (a span of 86400 s), while exp 87401 fails.
        if (exp <= iat || exp - iat > MAX_LEASE_SEC) return bad("lease_time")
        if (nowSec >= exp) return bad("lease_expired")
        // With nowSec 5000, iat 5120 passes and iat 5121 is rejected.
        if (iat > nowSec + IAT_SKEW_SEC) return bad("lease_future")
        // An equal iat passes, so the same lease can be verified again.
        if (iat < lastIat) return bad("lease_stale")
        val len = j.num("len") ?: return bad("lease_shape")
        val n = j.num("n") ?: return bad("lease_shape")
        val bh = j.str("bh") ?: return bad("lease_shape")
        // The upper bound on n keeps the toInt below from truncating.
        if (len < 0 || n < 0 || n > Int.MAX_VALUE) return bad("lease_shape")
        if (body.size > MAX_BODY || len != body.size.toLong()) return bad("lease_len")
        if (!hex(MessageDigest.getInstance("SHA-256").digest(body)).equals(bh, true))
            return bad("lease_hash")
        // The hash is lowercased so that later comparisons see one form; len equals body.size by
        // this point.
        return Verdict(Ok(sub, tv, mode, iat, exp, n.toInt(), bh.lowercase(), body.size), "ok")
    }
}
