package com.melsavo.os

// Decides whether a channel may be played, given its rules and which Pro features are active.
object ChannelGuard {
    enum class Decision { Allow, NeedPin, WrongPin, LockedOut, Hidden, LimitReached }

    // A feature is enforced while Pro grants it, or always when keep is set.
    fun on(f: ProFeature, pro: (ProFeature) -> Boolean, keep: Boolean): Boolean = keep || pro(f)

    // Checks, in order: hidden, daily watch limit, PIN lock.
    fun decide(
        r: ChannelRules, id: String, pin: String?,
        pro: (ProFeature) -> Boolean, keep: Boolean = ChannelPolicy.keepAfterLapse,
    ): Decision {
        // Hidden wins even over a lock, so a hidden channel never prompts for a PIN.
        if (on(ProFeature.IptvOrganize, pro, keep) && r.isHidden(id)) return Decision.Hidden
        // Checked before the lock, so checkPin is never called once the limit is reached.
        if (on(ProFeature.IptvWatchLimits, pro, keep) && r.limitReached())
            return Decision.LimitReached
        if (on(ProFeature.IptvPinLock, pro, keep) && r.isLocked(id)) {
            // Null means no PIN was given, so the caller is asked for one. Any non-null value goes
            // to checkPin.
            if (pin == null) return Decision.NeedPin
            // Any other PinResult is reported as WrongPin.
            return when (r.checkPin(pin)) {
                ChannelRules.PinResult.Ok -> Decision.Allow
                ChannelRules.PinResult.LockedOut -> Decision.LockedOut
                else -> Decision.WrongPin
            }
        }
        return Decision.Allow
    }

    // Text to show or speak for a decision.
    fun text(d: Decision): String = when (d) {
        Decision.Allow -> "ok"
        Decision.NeedPin -> "PIN required"
        Decision.WrongPin -> "wrong PIN"
        Decision.LockedOut -> "too many wrong PINs, try again in a minute"
        Decision.Hidden -> "this channel is hidden on the TV"
        Decision.LimitReached -> "daily watch limit reached"
    }
}
