package com.melsavo.os

/**
 * Named handler for left-rail items. Items that aren't ready toast a specific message instead of
 * launching.
 */
private class RailItemAction(
    private val ready: Boolean,
    private val go: () -> Unit,
    private val activity: HomeActivity,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // "coming soon" is a separate key from "not built yet" and is translated independently.
        if (ready) go() else activity.toast(trf("%s: coming soon", label))
    }
}
