package com.melsavo.os

/** Named Dock launcher action. Items that aren't ready toast instead of launching. */
private class DockItemAction(
    private val ready: Boolean,
    private val go: () -> Unit,
    private val activity: HomeActivity,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        // label fills the %s after translation, so translated text must keep one %s.
        if (ready) go() else activity.toast(trf("%s is not built yet", label))
    }
}
