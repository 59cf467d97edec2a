// Stands in for the speed test's servers (SpeedTest, ConnectionActivity): www.gstatic.com/generate_204 answers 204
// with no body, and speed.cloudflare.com/__down?bytes=N sends N bytes.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import java.io.InputStream

object SpeedStandIn : StandIn {
    override fun serve(c: Call): Response = when (c.host + c.path) {
        "www.gstatic.com/generate_204" -> NanoHTTPD.newFixedLengthResponse(Response.Status.NO_CONTENT, null, "")
        "speed.cloudflare.com/__down" -> {
            val n = c.q("bytes")?.toLongOrNull()?.takeIf { it in 0..100_000_000L }
            if (n == null) StandIns.error(400, "bad_bytes")
            else StandIns.stream(Zeros(n), n, "application/octet-stream")
        }
        else -> StandIns.error(404, "not_found")
    }

    /** [n] zero bytes, made as they are read. */
    private class Zeros(private var n: Long) : InputStream() {
        override fun read(): Int = if (n-- > 0) 0 else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (n <= 0) return -1
            val k = minOf(len.toLong(), n).toInt()
            b.fill(0, off, off + k); n -= k
            return k
        }
    }
}
