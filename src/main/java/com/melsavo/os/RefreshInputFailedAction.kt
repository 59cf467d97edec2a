package com.melsavo.os

// Named handler for "Could not switch to <input>" plus the HDMI diagnostic suffix.
private class RefreshInputFailedAction(
    private val activity: HomeActivity,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        // The suffix is computed when the toast fires, not when this action is built.
        activity.toast(trf("Could not switch to %s", name) + HdmiDiag.suffix())
    }
}
