package com.melsavo.os

import java.security.MessageDigest

/**
 * Equal URLs, ignoring surrounding whitespace, map to one 48-bit id.
 */
object ChannelId {
    // SHA-256 of the trimmed channel URL → first 12 hex chars.
    fun of(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.trim().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(12)
}
