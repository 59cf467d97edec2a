package com.melsavo.os

import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's outbound frames. `s` is a contiguous per-instance counter; `c` echoes the command.
 */
class RelayOut(private val n: String) {
    private var sequence = 0L

    private fun next(): Long {
        // The counter stops at Int.MAX_VALUE even though it is a Long. Past that, next() throws
        // IllegalStateException.
        check(sequence < Int.MAX_VALUE) { "counter exhausted" }
        return ++sequence
    }

    /** Outcome to a command by its correlation `c`; `why` is only sent on failure. */
    fun ack(cc: Long, ok: Boolean, why: String?): String =
        JSONObject().put("t", "ack").put("n", n).put("s", next()).put("c", cc).put("ok", ok)
            .apply { if (!ok && why != null) put("why", why) }.toString()

    fun state(vol: Int, mute: Boolean, tp: Boolean = false): String =
        JSONObject().put("t", "st").put("n", n).put("s", next())
            .put("v", JSONObject().put("vol", vol.coerceIn(0, 100)).put("mute", mute).put("tp", tp)).toString()

    fun favsFail(cc: Long, why: String): String =
        JSONObject().put("t", "favs").put("n", n).put("s", next()).put("c", cc).put("ok", false)
            .put("why", why).toString()

    /** Favorites frame: the snapshot stamp and the favorite names. */
    fun favs(cc: Long, raw: String?): String {
        val parts = RelayProto.favsParts(raw)
        if (parts == null) {
            // This failure still consumes a sequence number through favsFail.
            return favsFail(cc, "unavailable")
        }
        var names = parts.second.toMutableList()
        // One sequence number is drawn before trimming, so every re-encoding reuses it and s stays
        // contiguous.
        val seq = next()
        fun enc(list: List<String>) = JSONObject().put("t", "favs").put("n", n).put("s", seq)
            .put("c", cc).put("ok", true).put("v", 1).put("stamp", parts.first)
            .put("names", JSONArray().apply { for (name in list) put(name) }).toString()
        var out = enc(names)
        // Drop names from the end until the frame fits in 2048 bytes.
        while (out.toByteArray(Charsets.UTF_8).size > RelayConfig.FAVS_MAX_BYTES && names.isNotEmpty()) {
            names.removeAt(names.lastIndex); out = enc(names)
        }
        // Even an empty list can be too large, for example with a long stamp. The frame is then
        // sent as a failure with the same seq.
        if (out.toByteArray(Charsets.UTF_8).size > RelayConfig.FAVS_MAX_BYTES)
            out = JSONObject().put("t", "favs").put("n", n).put("s", seq).put("c", cc)
                .put("ok", false).put("why", "unavailable").toString()
        return out
    }
}
