package com.melsavo.os

/** The QR/code bridge: the code goes in the URL fragment, not a query param. */
object LinkQrPayload {
    /**
     * of() needs the whole string to match, so exactly eight characters, e.g. "AB12CD34".
     */
    const val BASE = "https://console.example/remote#c="

    /** The bridge URL, or null if [code] is not an 8-character alphanumeric code. */
    fun of(code: String): String? =
        if (Regex("[A-Za-z0-9]{8}").matches(code)) BASE + code else null
}
