/*
 * Formats remote-card text: a masked account, a rounded-up m:ss countdown, and an eight-character
 * code split four and four.
 */
package com.melsavo.os

import java.util.Locale

object RemoteCard {
    fun mask(a: String): String {
        val s = a.trim(); if (s.isEmpty()) return ""; val i = s.indexOf('@')
        if (i <= 0) return s.take(2) + "***"; val d = s.substring(i + 1)
        val j = d.lastIndexOf('.')
        val t = if (j > 0) d.take(minOf(2, j)) + "***" + d.substring(j) else d.take(2) + "***"
        return s.take(minOf(2, i)) + "***@" + t
    }
    /**
     * 61001 ms rounds up to 1:02; negatives show 0:00.
     */
    fun mmss(ms: Long): String { val t = (kotlin.math.max(0L, ms) + 999) / 1000; return "%d:%02d".format(Locale.ROOT, t / 60, t % 60) }
    fun grouped(code: String): String = if (code.length == 8) "${code.substring(0, 4)} ${code.substring(4)}" else code
}
