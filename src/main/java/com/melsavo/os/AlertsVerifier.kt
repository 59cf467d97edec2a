/*
 * Checks a compact signed alerts token and turns it into either an accepted list of messages or a
 * single rejection reason. The token is the base64url payload and the base64url signature joined
 * by one dot. The signature is checked with Ed25519 over the payload text before any JSON is
 * parsed. The payload's header claims are then tested in a fixed order, so the first failing check
 * decides the reason. After that, each message is validated and the loop stops at the first bad
 * one.
 */
package com.melsavo.os

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// Verificador de tokens de alertas firmados con Ed25519. Cualquier rechazo
// devuelve AlertsVerdict.Bad con el motivo; sólo un token válido entero da Ok.
object AlertsVerifier {
    const val AUD = "infinity-tv-msgs"
    const val MAX_TOKEN_CHARS = 16_384  // límite de tamaño PREVIO al parseo
    const val MAX_MSGS = 5
    /**
     * The lifetime exp minus iat, in seconds, must be above zero and at most this value.
     */
    const val MAX_LIFE_S = 120L
    /**
     * How far, in seconds, iat may lie ahead of the device clock.
     */
    const val SKEW_S = 300L
    const val MAX_ID = 64
    const val MAX_TITLE = 80
    const val MAX_BODY = 400

    val KINDS = setOf("alert", "update", "announce")
    val SEVERITIES = setOf("normal", "high")

    /**
     * Expects unpadded URL-safe input; malformed input throws, and callers turn that into
     * "format".
     */
    private fun b64u(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** String limpio: sin C0/C1 NI '<' '>' (NO se muestra markup). */
    fun cleanText(s: String): Boolean =
        s.none { it.code < 0x20 || it.code in 0x7F..0x9F || it == '<' || it == '>' }

    fun verify(
        token: String, ownDeviceId: String, ownSub: String, nowMs: Long,
        pub: ByteArray?, anchorKid: String,
    ): AlertsVerdict {
        pub ?: return AlertsVerdict.Bad("anchor")
        if (token.length > MAX_TOKEN_CHARS) return AlertsVerdict.Bad("size")
        // A token with zero or several dots gives a part count other than 2 and is rejected;
        // "a.b.c" is one example.
        val parts = token.split(".")
        return when {
            parts.size != 2 || parts.any { it.isEmpty() } -> AlertsVerdict.Bad("format")
            else -> {
                val sig = try { b64u(parts[1]) } catch (_: Exception) { return AlertsVerdict.Bad("format") }
                val okSig = try {
                    // The signed bytes are the ASCII text of the encoded payload, not the decoded
                    // JSON.
                    Ed25519.verify(pub, parts[0].toByteArray(Charsets.US_ASCII), sig)
                } catch (_: LinkageError) { return AlertsVerdict.Bad("crypto") }
                when {
                    !okSig -> AlertsVerdict.Bad("signature")
                    else -> try {
                        val p = JSONObject(String(b64u(parts[0]), Charsets.UTF_8))
                        // Both helpers yield null when a key is absent or has the wrong JSON type,
                        // so such claims fail the comparisons below.
                        val num = { k: String -> p.opt(k) as? Number }
                        val str = { k: String -> p.opt(k) as? String }
                        when {
                            num("v")?.toInt() != 1 -> AlertsVerdict.Bad("version")
                            str("aud") != AUD -> AlertsVerdict.Bad("audience")
                            str("kid") != anchorKid -> AlertsVerdict.Bad("kid")
                            // An empty or missing sub is rejected even if ownSub is empty too.
                            str("sub").isNullOrEmpty() || str("sub") != ownSub -> AlertsVerdict.Bad("account")
                            str("dev").isNullOrEmpty() || str("dev") != ownDeviceId -> AlertsVerdict.Bad("device")
                            num("iat") == null || num("exp") == null -> AlertsVerdict.Bad("format")
                            // For example, iat=1000 with exp=1120 passes, while exp=1121 or
                            // exp=1000 is rejected.
                            num("exp")!!.toLong().let { it > num("iat")!!.toLong() && it - num("iat")!!.toLong() <= MAX_LIFE_S }.not() ->
                                AlertsVerdict.Bad("format")
                            // Claims are in seconds and the clock is in milliseconds; a time
                            // exactly equal to exp already counts as expired.
                            nowMs >= num("exp")!!.toLong() * 1000 -> AlertsVerdict.Bad("expired")
                            // With iat=1000 s, a clock of 699 s is rejected and a clock of 700 s
                            // is accepted.
                            nowMs + SKEW_S * 1000 < num("iat")!!.toLong() * 1000 -> AlertsVerdict.Bad("clock")
                            !p.has("msgs") || p.opt("msgs") !is JSONArray -> AlertsVerdict.Bad("format")
                            // An empty array passes here and yields Ok with no messages.
                            p.getJSONArray("msgs").length() > MAX_MSGS -> AlertsVerdict.Bad("count")
                            else -> {
                                val arr = p.getJSONArray("msgs")
                                val msgs = mutableListOf<AlertMsg>()
                                val ids = mutableSetOf<String>()
                                // Holds the first failure reason; it stays empty only if every
                                // message passed.
                                var bad = ""
                                for (i in 0 until arr.length()) {
                                    val m = arr.opt(i) as? JSONObject ?: run { bad = "format"; break }
                                    val id = m.opt("id") as? String
                                    // A failed add means a repeated id within the same token.
                                    if (id.isNullOrEmpty() || id.length > MAX_ID || !cleanText(id) || !ids.add(id)) {
                                        bad = "id"; break
                                    }
                                    val rev = (m.opt("rev") as? Number)?.toInt()
                                        ?: run { bad = "format"; break }
                                    if (rev < 1) { bad = "format"; break }
                                    val kind = m.opt("kind") as? String
                                    if (kind == null || kind !in KINDS) { bad = "kind"; break }
                                    val title = m.opt("title") as? String
                                    if (title.isNullOrEmpty() || title.length > MAX_TITLE || !cleanText(title)) { bad = "title"; break }
                                    // A missing body becomes empty, while a present but non-string
                                    // body, JSON null included, is rejected.
                                    val body = if (m.has("body")) (m.opt("body") as? String) ?: run { bad = "body"; break } else ""
                                    if (body.length > MAX_BODY || !cleanText(body)) { bad = "body"; break }
                                    val severity = if (m.has("severity")) (m.opt("severity") as? String)
                                        ?: run { bad = "severity"; break } else "normal"
                                    if (severity !in SEVERITIES) { bad = "severity"; break }
                                    // A missing or JSON-null exp means the message has no expiry
                                    // of its own.
                                    val exp = when (val e = m.opt("exp")) {
                                        null, JSONObject.NULL -> null
                                        else -> (e as? Number)?.toLong() ?: run { bad = "format"; break }
                                    }
                                    msgs.add(AlertMsg(id, rev, kind, title, body, exp, severity))
                                }
                                // The token-level iat and exp and the check time travel with the
                                // messages.
                                if (bad.isEmpty()) AlertsVerdict.Ok(msgs, num("iat")!!.toLong(), num("exp")!!.toLong(), nowMs)
                                else AlertsVerdict.Bad(bad)
                            }
                        }
                    } catch (_: Exception) { AlertsVerdict.Bad("format") }
                }
            }
        }
    }
}
