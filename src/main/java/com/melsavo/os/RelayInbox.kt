package com.melsavo.os

import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Bounded receive buffer between the socket read loop and the worker. On saturation the NEWEST frame is
 * rejected and counted.
 */
class RelayInbox(private val cap: Int = CAP) {
    /**
     * A capacity of zero or less makes the queue constructor throw. offer never blocks, so a full
     * queue never stalls the read loop.
     */
    private val queue = LinkedBlockingQueue<Any>(cap)
    @Volatile var rejected: Int = 0
        private set

    /** Enqueue the newest frame; rejected and counted when full. */
    fun text(e: Any): Boolean {
        if (queue.offer(e)) return true
        rejected++
        runCatching { Log.w("RelayClient", "inbox full, frame rejected ($rejected)") }
        return false
    }

    /**
     * Deliver a terminal event even when the queue is full: if it cannot be enqueued, all queued frames
     * are dropped so the event is never lost.
     */
    @Synchronized
    fun end(e: Any) {
        if (queue.offer(e)) return
        // Every pending frame is discarded, data frames included, so the terminal event gets a
        // free slot.
        queue.clear()
        queue.offer(e)
    }

    fun poll(timeout: Long, unit: TimeUnit): Any? = queue.poll(timeout, unit)
    fun size(): Int = queue.size

    companion object {
        const val CAP = 64
    }
}
