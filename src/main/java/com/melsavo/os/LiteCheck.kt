package com.melsavo.os

/** Lite-mode check against UiPrefs for this activity. */
private class LiteCheck(private val activity: HomeActivity) : () -> Boolean {
    /**
     * Queries UiPrefs on every invoke instead of capturing the value at construction.
     */
    override fun invoke(): Boolean = UiPrefs.lite(activity)
}
