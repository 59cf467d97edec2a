package com.melsavo.os

import java.io.Closeable

/**
 * Sınırlı eşzamanlılık + global TTL lease. Process ölse bile kilit taşınmaz.
 * Key başına en fazla perKey alım uygulanır.
 */
class InflightGate(
    private val max: Int,
    private val perKey: Int = max,
    private val leaseMs: Long = 15_000L,
) {
    private class Slot(val key: String, val at: Long, var done: Boolean = false)

    private val slots = mutableListOf<Slot>()

    /** İzin alınırsa lease handle'ı döner (close edince serbest); alınamazsa null. */
    @Synchronized
    fun enter(key: String = "", now: Long = System.currentTimeMillis()): Closeable? {
        // süresi dolan/ölü lease'leri temizle
        slots.removeAll { it.done || now - it.at > leaseMs }
        if (slots.size >= max) return null
        /**
         * Only slots that survived the pruning above are counted, so expired leases free up room
         * for this key.
         */
        if (slots.count { it.key == key } >= perKey) return null
        val slot = Slot(key, now)
        slots += slot
        /**
         * Closing only marks the slot done under the gate's lock, and the next enter removes it.
         * Closing twice is harmless.
         */
        return Closeable { synchronized(this) { slot.done = true } }
    }

    @Synchronized
    fun current(now: Long = System.currentTimeMillis()): Int =
        slots.count { !it.done && now - it.at <= leaseMs }
}
