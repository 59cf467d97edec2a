package com.melsavo.os

import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks the one live Link surface: [begin] seats a new surface and returns
 * its id, [end] releases it. A stale id (already replaced) does not clear
 * the current one.
 */
object LinkLive {
    // Ids start at 1; 0 means "none live".
    @Volatile private var cur = 0L
    /**
     * Ids only grow, so one is never reissued and an old surface's end cannot clear a newer one.
     */
    private val counter = AtomicLong(0)

    /** Seat a new surface as the one live one. */
    @Synchronized fun begin(): Long = counter.incrementAndGet().also { cur = it }

    /** True iff [id] is still the current surface. */
    fun isCurrent(id: Long): Boolean = cur == id

    /** Release [id]; a stale id (already replaced) is a no-op. */
    @Synchronized fun end(id: Long) { if (cur == id) cur = 0L }

    /** True while a surface is seated (between begin and end). */
    fun active(): Boolean = cur != 0L

    /** Test-only: clears the live seat unconditionally. */
    fun resetForTest() { cur = 0L }
}
