/*
 * Shows the activity a translated toast saying no browser is installed.
 */
package com.melsavo.os

class NoBrowserToast(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() {
        activity.toast(tr("No browser installed on this TV"))
    }
}
