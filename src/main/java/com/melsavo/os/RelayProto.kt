package com.melsavo.os

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The pure half of the remote-relay protocol: parsing relay text frames,
 * building credentials/commands, the signed challenge text, and favourites
 * payload validation. Free of sockets, the clock and the TV.
 *
 * Inbound frames are space-split:
 *   before a nonce is known: "H1 <nonce 32hex>"
 *   in session: "<verb> <nonce> <cc> <payload>" with verb A1, P1, Q1 or R1.
 * Malformed, stale or wrong-session frames are Ignored.
 */
object RelayProto {

    /**
     * Ids are 1 to 64 chars from the URL-safe base64 alphabet, so a 32-hex nonce also passes.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val HEX32 = Regex("^[0-9a-f]{32}$")
    // Favourites stamp: exactly 8 lowercase hex digits.
    private val STAMP = Regex("^[0-9a-f]{8}$")

    fun idOk(s: String): Boolean = ID.matches(s)

    /**
     * Unpadded, URL-safe and unwrapped, so the output is one line that can go inside a header
     * value.
     */
    fun b64u(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
    fun fromB64u(s: String): ByteArray = Base64.decode(s, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)

    /** Exact signed challenge text. */
    fun signedText(uid: String, dev: String, nonce: String): String {
        require(idOk(uid) && idOk(dev) && idOk(nonce)) { "bad id" }
        return "itv-remote-v1\n$uid\n$dev\n$nonce"
    }

    /**
     * The credential subprotocol value: base64url(JSON(u,d,n,s)), whose
     * length must lie within 40..400.
     */
    fun cred(uid: String, dev: String, nonce: String, sigB64u: String): String {
        require(idOk(uid) && idOk(dev) && idOk(nonce)) { "bad field" }
        require(sigB64u.matches(Regex("^[A-Za-z0-9_-]+$"))) { "bad field" }
        val json = JSONObject().put("u", uid).put("d", dev).put("n", nonce).put("s", sigB64u).toString()
        val b = b64u(json.toByteArray(Charsets.UTF_8))
        // The size bound applies to the encoded string, after JSON and base64 have grown it.
        require(b.length in 40..400) { "cred size" }
        return b
    }

    /** Sec-WebSocket-Protocol header value offering both subprotocols. */
    fun subprotocols(cred: String): String = "itv.v1, tv.$cred"

    /** Parse one inbound relay text frame. nonce == null means "no verified
     *  nonce yet": only a well-formed H1 is accepted in that state. In session,
     *  cc must be non-negative and greater than lastCc. */
    fun parse(text: String, n: String?, lastCc: Long): RelayIn {
        // Checked before any split, so a long frame is never tokenised.
        if (text.length > 600) return RelayIn.Ignore
        if (n == null) {
            val p = text.split(" ")
            // The frame must have exactly two fields, and a nonce with uppercase letters or any
            // other length is ignored.
            return if (p.size == 2 && p[0] == "H1" && HEX32.matches(p[1])) RelayIn.Hello(p[1]) else RelayIn.Ignore
        }
        // At most 4 fields: the payload is the last field whole.
        val t = text.split(" ", limit = 4)
        // A frame with another session's nonce is dropped here.
        if (t.size != 4 || t[1] != n) return RelayIn.Ignore
        val cc = t[2].toLongOrNull() ?: return RelayIn.Ignore
        // cc must rise strictly. Replays and equal values are ignored, but parse never updates
        // lastCc itself.
        if (cc <= lastCc || cc < 0) return RelayIn.Ignore
        return when (t[0]) {
            "A1" -> RelayIn.App(cc, t[3])
            "P1" -> RelayIn.Pad(cc)
            "Q1" -> if (t[3] == "favs") RelayIn.Favs(cc) else RelayIn.Ignore
            // One bare token: empty keys and embedded spaces are rejected.
            "R1" -> if (t[3].isNotEmpty() && !t[3].contains(' ')) RelayIn.Key(cc, t[3]) else RelayIn.Ignore
            else -> RelayIn.Ignore
        }
    }

    /** Relay key vocabulary → {a:"key"} / volume commands; anything else is null. */
    fun cmdFor(key: String): JSONObject? = when (key) {
        "ok", "up", "back", "down", "home", "left", "right" -> JSONObject().put("a", "key").put("k", key)
        "vup" -> JSONObject().put("a", "volume").put("d", "up")
        "mute" -> JSONObject().put("a", "volume").put("d", "mute")
        "vdown" -> JSONObject().put("a", "volume").put("d", "down")
        else -> null
    }

    /**
     * Maps a result text to a refusal reason, checked in order; a `screen`
     * refusal is never labelled as pin. Returns null when nothing matches.
     */
    fun whyOf(res: String): String? {
        val r = res.lowercase(Locale.ROOT)
        return when {
            // The order matters: a text containing both "screen" and "pin" yields "screen".
            r.contains("locked channel") -> "locked channel"
            r.contains("favourites changed") -> "favourites changed"
            r.contains("no favourite in that slot") -> "no favourite in that slot"
            r.contains("screen") -> "screen"
            // This is a whole-word match, so "pinned" or "spin" do not count as pin.
            Regex("\\bpin\\b").containsMatchIn(r) -> "pin"
            else -> null
        }
    }

    private const val FAVS_MAX = 20
    private const val NAME_MAX = 40

    /** Control-char and angle-bracket strip + trim + ≤40 chars WITHOUT
     *  splitting a surrogate pair: a cut that would land between a high and
     *  low surrogate steps back one unit instead. */
    private fun cleanName(raw: String): String {
        val s = StringBuilder()
        // Characters 0x00–0x1f are dropped along with '<' and '>'.
        for (c in raw) if (c.code > 0x1f && c != '<' && c != '>') s.append(c)
        val clean = s.toString().trim()
        if (clean.length <= NAME_MAX) return clean
        // If index 39 is a high surrogate, the cut is at 39, so its low surrogate goes too and the
        // name is 39 units long.
        val cut = if (Character.isHighSurrogate(clean[NAME_MAX - 1])) NAME_MAX - 1 else NAME_MAX
        // The trim happens after the cut, so the result can be shorter than 40.
        return clean.substring(0, cut).trimEnd()
    }

    /** Validated favourites payload → Pair(stamp, cleaned names, at most 20),
     *  or null on unparsable JSON, a missing names array or an invalid stamp. */
    fun favsParts(raw: String?): Pair<String, List<String>>? {
        // A null raw and any JSON parse failure both give null.
        val value = try { JSONObject(raw ?: return null) } catch (e: Exception) { return null }
        val stamp = value.optString("stamp")
        val arr = value.optJSONArray("names") ?: return null
        // A missing stamp fails this match, as does uppercase hex or a wrong length.
        if (!STAMP.matches(stamp)) return null
        val names = ArrayList<String>()
        // Names past 20 are silently dropped, and a short array is kept as is.
        for (i in 0 until minOf(arr.length(), FAVS_MAX)) {
            names.add(cleanName(arr.optString(i)))
        }
        return stamp to names
    }
}
