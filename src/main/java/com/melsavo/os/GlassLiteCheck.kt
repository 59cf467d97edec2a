/*
 * Returns the activity's lite UI preference each time it is invoked.
 */
package com.melsavo.os

class GlassLiteCheck(private val activity: HomeActivity) : () -> Boolean {
    override fun invoke(): Boolean {
        return UiPrefs.lite(activity)
    }
}
