package com.melsavo.os

/** Inbound relay frames; `cc` is the command correlation id, -1 where a frame carries none. */
sealed class RelayIn(val cc: Long) {
    /**
     * Hello carries no correlation id, so its cc is always -1.
     */
    class Hello(val nonce: String) : RelayIn(-1L)
    class App(cc: Long, val json: String) : RelayIn(cc)
    class Key(cc: Long, val key: String) : RelayIn(cc)
    class Pad(cc: Long) : RelayIn(cc)
    class Favs(cc: Long) : RelayIn(cc)
    /** Frame that is not dispatched. */
    object Ignore : RelayIn(-1L)
}
