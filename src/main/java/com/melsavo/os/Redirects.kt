package com.melsavo.os

import java.net.URI

/**
 * Redirect safety rules: resolution of relative Location headers and
 * HTTPS downgrade refusal. An HTTPS source refuses a plain-HTTP
 * Location; an HTTP source may follow to HTTPS.
 */
object Redirects {

    /** Resolve Location against `from`; null if blank, invalid,
     *  non-http(s), or an https→http downgrade. */
    fun next(from: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val resolved = try {
            val loc = location.trim()
            // A malformed `from` or location throws here and gives null; relative locations
            // resolve against `from`.
            URI(from).resolve(loc).toString()
        } catch (_: Exception) { return null }
        // Scheme checks are case-insensitive.
        val lower = resolved.lowercase()
        val isHttp = lower.startsWith("http://") || lower.startsWith("https://")
        if (!isHttp) return null
        // Refuses an https→http downgrade.
        if (from.lowercase().startsWith("https://") && lower.startsWith("http://")) return null
        return resolved
    }
}
