package com.melsavo.os

import android.content.Context

/** Whether the web remote is enabled, read from [WebRemotePrefs] on each call. */
internal class ControlServerWebEnabled(private val ctx: Context) : () -> Boolean {
    /**
     * Builds a new WebRemotePrefs each call; nothing is cached in this class.
     */
    override fun invoke(): Boolean =
        WebRemotePrefs(ctx).enabled
}
