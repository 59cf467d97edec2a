package com.melsavo.os

import android.content.Context

/**
 * Trusted anchor configuration: the embedded anchor key and its key id.
 */
object TrustConfig {
    const val OVERRIDE_FILE = ""

    fun kid(ctx: Context?): String {
        // Fixed key id; ctx is not consulted.
        return "0b537b8bba2f"
    }

    /** Returns the raw anchor public key. */
    fun anchor(ctx: Context?): ByteArray? {
        // ctx is unused here too.
        return Anchor.raw()
    }
}
