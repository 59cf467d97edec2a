/*
 * Toasts a translated could-not-switch message naming the input, with HdmiDiag.suffix() appended
 * after translation.
 */
package com.melsavo.os

private class HdmiSwitchFailedAction(
    private val activity: HomeActivity,
    private val name: String,
) : () -> Unit {
    override fun invoke() =
        activity.toast(trf("Could not switch to %s", name) + HdmiDiag.suffix())
}
