package com.melsavo.os

/** Named fallback when no browser is installed (a tile must still do something). */
private class NoBrowserAction(private val activity: HomeActivity) : () -> Unit {
    /**
     * The message passes through tr, so it follows the current language setting.
     */
    override fun invoke() = activity.toast(tr("No browser installed on this TV"))
}
