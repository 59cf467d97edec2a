package com.melsavo.os

// Source of the phone page's static files.
interface WebAssets {
    // The named file's bytes.
    fun load(name: String): ByteArray?
}
