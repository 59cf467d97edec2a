package com.melsavo.os

import org.json.JSONObject

// Endpoints the phone page may call, each with the request body shapes it accepts.
object WebAllow {
    /**
     * Valid "k" values for a "key" command.
     */
    private val KEYS = setOf("up", "down", "left", "right", "ok", "back", "home")
    private val VOLUME = setOf("up", "down", "mute")
    val APPS = setOf("launcher", "iptv", "radio", "cleaner")

    const val MAX_PAIRINGS = 3
    const val MAX_TOTAL = 8
    // 30 days and one hour, in milliseconds.
    const val IDLE_MS = 30L * 24 * 3_600_000
    /**
     * One hour in milliseconds: 3,600,000.
     */
    const val TOUCH_MS = 3_600_000L

    /**
     * "s" stamp of a "fav" command: exactly 8 lowercase hex digits.
     */
    private val STAMP = Regex("^[0-9a-f]{8}$")
    // Channel handle carried by "wplay": 12 lowercase hex digits.
    private val CHANNEL_ID = Regex("^[0-9a-f]{12}$")

    // Largest accepted |dx| / |dy| of a pointer command.
    const val PTR_MAX = 400.0
    /**
     * Maps each endpoint to a body check. The body is null when it is not valid JSON, so "/me" and
     * "/favs" pass with any body.
     */
    private val TABLE: Map<String, (JSONObject?) -> Boolean> = mapOf(
        "/me" to { true },
        "/favs" to { true },
        // Accepts only an empty JSON object.
        "/radios" to { it != null && it.length() == 0 },
        // Live search: a non-blank query of at most 32 chars ("q" only), no control characters.
        "/find" to { b ->
            b != null && b.keys().asSequence().all { it == "q" }
                &&
                b.opt("q") is String
                &&
                b.getString("q").trim().length in 1..32
                &&
                b.getString("q").none { it.isISOControl() }
        },
        "/cmd" to { b ->
            when (b?.optString("a")) {
                "key" -> b!!.optString("k") in KEYS
                "volume" -> b!!.optString("d") in VOLUME
                "sleep" -> b!!.keys().asSequence().all { it == "a" || it == "m" } &&
                    b.opt("m") is Int && b.getInt("m") in SleepTimer.MINUTES
                "fav" -> b!!.favOk()
                // `id`: lowercase letters, digits and dashes, 1 to 32 chars.
                "radio" -> b!!.keys().asSequence().all { it == "a" || it == "id" } &&
                    b.opt("id") is String &&
                    Regex("^[a-z0-9-]{1,32}$").matches(b.getString("id"))
                // `id` must be a channel id.
                "wplay" -> b!!.keys().asSequence().all { it == "a" || it == "id" } &&
                    b.opt("id") is String &&
                    CHANNEL_ID.matches(b.getString("id"))
                "app" -> b!!.keys().asSequence().all { it == "a" || it == "n" } &&
                    b.opt("n") is String && b.optString("n") in APPS
                else -> false
            }
        },
    )

    /**
     * "i" must be a JSON integer from 0 to 19, so a quoted "3" fails. Any other key rejects the
     * command.
     */
    private fun org.json.JSONObject.favOk(): Boolean =
        keys().asSequence().all { it == "a" || it == "i" || it == "s" } &&
            opt("i") is Int && getInt("i") in 0..19 &&
            opt("s") is String && STAMP.matches(getString("s"))

    // A motion field: omitted is zero, present must be a finite number within PTR_MAX; anything
    // else gives null.
    private fun org.json.JSONObject.num(k: String): Double? {
        // An absent field reads as zero, so a tap may leave out dx and dy.
        if (!has(k)) return 0.0
        val v = opt(k)
        // Strings are never turned into numbers, so "5" is rejected.
        if (v !is Number) return null
        val d = v.toDouble()
        if (d.isNaN() || d.isInfinite() || kotlin.math.abs(d) > PTR_MAX) return null
        return d
    }

    // Pointer command shape only: known keys, bounded motion, and a tap carries no motion.
    fun ptrOk(b: org.json.JSONObject): Boolean {
        // "a" is allowed here because it carries "ptr".
        if (b.keys().asSequence().any { it !in PTR_KEYS }) return false
        val dx = b.num("dx") ?: return false
        val dy = b.num("dy") ?: return false
        return when (b.opt("t")) {
            "move", "scroll" -> true
            "tap" -> dx == 0.0 && dy == 0.0
            else -> false
        }
    }

    /**
     * Returns false when the body is not valid JSON.
     */
    fun isPtr(body: ByteArray): Boolean = try {
        JSONObject(String(body, Charsets.UTF_8)).optString("a") == "ptr"
    } catch (e: Exception) { false }

    // Anything but a move counts as a click; parse failures answer true.
    fun ptrIsClick(body: ByteArray): Boolean = try {
        JSONObject(String(body, Charsets.UTF_8)).optString("t") != "move"
    } catch (e: Exception) { true }

    private val PTR_KEYS = setOf("a", "t", "dx", "dy")

    // Checks a request body against the endpoint table. Pointer commands pass only when
    // `touchpad` is set and their shape is valid.
    fun allows(uri: String, body: ByteArray, touchpad: Boolean = false): Boolean {
        val b = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        // Pointer commands are checked before the table because the table's "/cmd" check rejects
        // "ptr". With touchpad off, even a well-formed pointer command fails.
        if (uri == "/cmd" && b?.optString("a") == "ptr") {
            return touchpad && try { ptrOk(b!!) } catch (e: Exception) { false }
        }
        // An unknown uri, or a check that throws, answers false.
        return TABLE[uri]?.let { try { it(b) } catch (e: Exception) { false } } ?: false
    }
}
