package com.melsavo.os

/** Default device name: empty. */
internal object ControlServerDefaultTvName : () -> String {
    /**
     * Always returns the empty string, whatever any preferences hold.
     */
    override fun invoke(): String = ""
}
