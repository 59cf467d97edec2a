package com.melsavo.os

// Whether Pro channel features keep being enforced after the Pro entitlement lapses.
object ChannelPolicy {
    /**
     * true makes ChannelGuard.on always true, so the rules apply without Pro.
     */
    const val keepAfterLapse = true
}
