package com.melsavo.os

import java.io.ByteArrayInputStream
import java.io.Closeable

/** In-memory body stream that also closes [slot] when it is closed. */
class ControlServerBodyStream(bs: ByteArray, private val slot: Closeable) : ByteArrayInputStream(bs) {
    override fun close() {
        // If slot.close() throws, super.close() is skipped; ByteArrayInputStream.close() has no
        // effect anyway.
        slot.close()
        super.close()
    }
}
