/*
 * Shows a translated "could not switch" toast naming the input, followed by HdmiDiag's suffix.
 */
package com.melsavo.os

class RefreshInputFailureToast(
    private val activity: HomeActivity,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        activity.toast(trf("Could not switch to %s", name) + HdmiDiag.suffix())
    }
}
