/*
 * Provides the ARGB colour constants and builds variants of them with a given alpha.
 */
package com.melsavo.os

object Palette {
    const val ACCENT = 0xFF02C8F9.toInt()
    const val SILVER = 0xFFC7CACE.toInt()
    const val GLOW = 0x33009AF8
    fun a(alpha: Int) = (alpha shl 24) or (ACCENT and 0xFFFFFF)
    fun silver(alpha: Int) = ((alpha shl 24) or (SILVER and 0xFFFFFF))
}
