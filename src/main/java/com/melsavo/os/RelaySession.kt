package com.melsavo.os

/**
 * The socket-free session core: Hello → Out wiring, command dispatch,
 * the eager state push on auth and the per-cc ack/fail. A "pong" frame
 * is dropped.
 */
class RelaySession(
    private val dispatch: RelayDispatch,
    private val favs: () -> String,
    private val volume: () -> Pair<Int, Boolean>,
    private val allowed: () -> Boolean,
    private val send: (String) -> Unit,
) {
    /**
     * This stays null until the first valid H1. After that parse needs four fields, so a later H1
     * is ignored.
     */
    var nonce: String? = null
        private set
    private var out: RelayOut? = null
    /**
     * It starts at -1 so that cc 0 is the first accepted value.
     */
    private var lastCc: Long = -1

    fun onText(text: String) {
        if (text == "pong") return
        val m = RelayProto.parse(text, nonce, lastCc)
        if (m is RelayIn.Ignore) return
        if (m is RelayIn.Hello) {
            nonce = m.nonce
            out = RelayOut(m.nonce)
            stateNow() // eager state push right after auth
            return
        }
        val o = out ?: return
        // This advances before dispatch, so a cc that fails or is refused cannot be replayed.
        lastCc = m.cc
        // Favs is answered locally, without command dispatch.
        if (m is RelayIn.Favs) {
            send(
                if (!allowed()) o.favsFail(m.cc, "unavailable")
                else o.favs(m.cc, favs())
            )
            return
        }
        // One ack is sent per cc, whatever the outcome.
        val (ok, why) = dispatch.run(m)
        send(o.ack(m.cc, ok, why))
        // Push the new volume state after a successful volume key.
        if (ok && m is RelayIn.Key && m.key in setOf("mute", "vdown", "vup")) {
            stateNow()
        }
    }

    private fun stateNow() {
        val o = out ?: return
        val (vol, muted) = volume()
        send(o.state(vol, muted))
    }
}
