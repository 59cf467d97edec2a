package com.melsavo.os

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads [st] as UTF-8 text, throwing CloudException("too_large") once more than [max] bytes arrive.
 *  [stop] is checked before every read; when it returns true the read ends with
 *  CloudException("timeout"). IOExceptions propagate. */
fun readCapped(st: InputStream, max: Int, stop: () -> Boolean = { false }): String {
    val out = ByteArrayOutputStream(); val buf = ByteArray(8192); var total = 0
    while (true) {
        if (stop()) throw CloudException("timeout")
        // Reading at most max + 1 - total bytes means one byte past the limit triggers "too_large"
        // without reading further.
        val n = st.read(buf, 0, minOf(buf.size, max + 1 - total))
        if (n < 0) break
        total += n
        if (total > max) throw CloudException("too_large")
        out.write(buf, 0, n)
    }
    return out.toString("UTF-8")
}
