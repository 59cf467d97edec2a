/*
 * Keeps the messages from the latest accepted verdict and hides each at a deadline measured on a
 * monotonic clock. Changing the wall clock after acceptance therefore neither extends nor shortens
 * an alert.
 */
package com.melsavo.os

import android.os.SystemClock

class AlertsFeed(private val monoMs: () -> Long = { SystemClock.elapsedRealtime() }) {

    private class Held(val m: AlertMsg, val hideAtMono: Long)

    @Volatile private var held: List<Held> = emptyList()

    fun accept(v: AlertsVerdict.Ok) {
        val verifiedAt = v.verifiedAtMs
        val mono = monoMs()
        val docLeft = v.exp * 1000 - verifiedAt
        held = v.msgs.map { m ->
            val left = minOf(docLeft, m.expSec?.let { it * 1000 - verifiedAt } ?: Long.MAX_VALUE)
            if (left <= 0) null else Held(m, mono + left)
        }.filterNotNull()
    }

    fun active(): List<AlertMsg> {
        val mono = monoMs()
        return held.filter { mono < it.hideAtMono }.map { it.m }
    }

    fun clear() { held = emptyList() }

    companion object {
        val shared = AlertsFeed()
    }
}
