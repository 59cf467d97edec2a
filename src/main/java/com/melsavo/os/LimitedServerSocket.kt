package com.melsavo.os

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * A [ServerSocket] that only hands out connections while the [ConnLimiter]
 * allows them, and keeps the slot until the socket closes.
 */
class LimitedServerSocket(private val lim: ConnLimiter) : ServerSocket() {

    override fun accept(): Socket {
        while (true) {
            val c = Conn(lim)
            implAccept(c)   // java.net.ServerSocket fills `c` in place
            // With no remote address the empty string still goes to the limiter.
            val ip = c.inetAddress?.hostAddress ?: ""
            // The address is marked only after a slot is granted, so closing a refused socket
            // releases nothing.
            if (lim.tryAcquire(ip)) { c.mark(ip); return c }
            try { c.close() } catch (e: Exception) {}
            // Refused connections are dropped and accepting goes on.
        }
    }

    /** A [Socket] that frees its source's slot when it closes. */
    private class Conn(private val lim: ConnLimiter) : Socket() {
        private var ip: String? = null

        fun mark(v: String) { synchronized(this) { ip = v } }

        override fun close() {
            try { super.close() } finally {
                // Take-and-clear under the lock makes a second close release nothing.
                val was = synchronized(this) { ip.also { ip = null } }
                if (was != null) lim.release(was)
            }
        }
    }
}
