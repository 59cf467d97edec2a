package com.melsavo.os

/** True for entries last seen more than two minutes before [now]. */
internal class ControlServerStaleFilter(private val now: Long) :
    (Map.Entry<String, Long>) -> Boolean {
    /**
     * 120000 ms is two minutes; an entry exactly 120000 ms old is kept.
     */
    override fun invoke(entry: Map.Entry<String, Long>): Boolean = now - entry.value > 120000
}
