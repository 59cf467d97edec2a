package com.melsavo.os

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// Shared by the inputs, channels, player and DLNA tests: view lookups, waiting on the main
// looper while other threads work, and a web server on 127.0.0.1 for the files a test serves.
object TvTestKit {
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(v: View, type: Class<T>, pick: (T) -> Boolean = { true }): T? {
        if (type.isInstance(v) && pick(type.cast(v))) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type, pick)?.let { return it }
        return null
    }

    fun click(root: View, text: String) = find(root, TextView::class.java) { it.text.toString() == text }!!.let {
        var v: View = it
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick(); idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper in steps of [stepMs] of its clock until [done], for at most [maxSteps]. */
    fun waitFor(stepMs: Long = 50, maxSteps: Int = 400, done: () -> Boolean): Boolean {
        repeat(maxSteps) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
        return done()
    }

    /** Waits for the plain threads ("Thread-N", as the screens start them) that are not in [before] to end. */
    fun joinThreadsSince(before: Set<Thread>) =
        Thread.getAllStackTraces().keys.filter { it !in before && it.name.startsWith("Thread-") }.forEach { it.join(10_000) }

    /** Serves path -> (mime type, body) and path -> redirect target; a missing path answers 404. */
    class Server(val files: MutableMap<String, Pair<String, ByteArray>> = HashMap()) : NanoHTTPD("127.0.0.1", 0) {
        val hits = ArrayList<String>()
        val moved = HashMap<String, String>()
        init { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        fun url(path: String) = "http://127.0.0.1:$listeningPort$path"
        override fun serve(s: IHTTPSession): Response {
            synchronized(hits) { hits.add(s.uri) }
            moved[s.uri]?.let { return newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "").apply { addHeader("Location", it) } }
            val f = files[s.uri] ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none")
            return newFixedLengthResponse(Response.Status.OK, f.first, ByteArrayInputStream(f.second), f.second.size.toLong())
        }
    }
}
