package com.melsavo.os

import org.json.JSONObject

/** Phone frames → CommandSink. */
class RelayDispatch(
    private val sink: CommandSink,
    /** The phone must never keep driving a TV the user switched off. */
    private val allowed: () -> Boolean,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // At most 8 commands per second reach the sink.
    private val times = ArrayDeque<Long>()
    private fun rateHit(): Boolean {
        val t = clock()
        // Sliding one-second window: with stamps from 0 to 7 ms, a ninth command at 500 ms is
        // refused. At 1000 ms the first stamp drops.
        while (times.isNotEmpty() && t - times.first() >= 1000) times.removeFirst()
        // Refused commands are not recorded, so a flood does not extend the lockout.
        if (times.size >= 8) return true
        times.addLast(t)
        return false
    }

    /** (accepted, refusalReason). refusalReason is null on success. */
    fun run(f: RelayIn): Pair<Boolean, String?> {
        // Checked on every frame, so switching off takes effect for the next command.
        if (!allowed()) return false to "off"
        val cmd: JSONObject = when (f) {
            is RelayIn.Key -> RelayProto.cmdFor(f.key) ?: return false to "range"
            is RelayIn.App -> try {
                JSONObject(f.json)
            } catch (_: Exception) {
                return false to "range"
            }
            else -> return false to "off"
        }
        val body = cmd.toString().toByteArray(Charsets.UTF_8)
        // The serialized command must pass the same allow-list as "/cmd".
        if (!WebAllow.allows("/cmd", body)) return false to "range"
        // Runs after validation, so rejected frames use no rate budget.
        if (rateHit()) return false to "rate"
        // A sink failure costs one frame, not the channel.
        val res = try {
            when (cmd.optString("a")) {
                "key" -> sink.webKey(cmd.optString("k"))
                "volume" -> sink.volume(cmd.optString("d"))
                "fav" -> sink.webFav(cmd.optString("s"), cmd.optInt("i", -1))
                "app" -> sink.webApp(cmd.optString("n"))
                else -> "unknown action"
            }
        } catch (_: Exception) {
            "failed"
        }
        return if (res == "ok") true to null else false to RelayProto.whyOf(res)
    }
}
