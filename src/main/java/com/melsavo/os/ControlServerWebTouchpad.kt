package com.melsavo.os

import android.content.Context

/** Whether the web remote shows the touchpad, read from [WebRemotePrefs] on each call. */
internal class ControlServerWebTouchpad(private val ctx: Context) : () -> Boolean {
    /**
     * Builds a new WebRemotePrefs each call; nothing is cached in this class.
     */
    override fun invoke(): Boolean =
        WebRemotePrefs(ctx).touchpad
}
