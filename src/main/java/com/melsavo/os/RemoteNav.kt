package com.melsavo.os

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

// Real focus movement for remote keys. In touch mode plain View handlers ignore
// D-pad, so for a direction key we first leave touch mode (recursively, across the
// whole window), then feed the key as a DOWN+UP pair, and — only if the UI consumed
// nothing — fall back to the framework focus search.
object RemoteNav {

    /**
     * Only views already focusable become focusable in touch mode. Recurses through every nested
     * ViewGroup child.
     */
    private fun keyMode(v: View) {
        if (v.isFocusable) v.isFocusableInTouchMode = true
        if (v is ViewGroup) for (i in 0 until v.childCount) keyMode(v.getChildAt(i))
    }

    fun press(a: Activity, code: Int) {
        val decor = a.window.decorView
        val dir = dir(code)
        if (dir != 0) {
            // Make focusable views reachable by keys while in touch mode.
            if (decor.isInTouchMode) keyMode(decor)
        }
        // Sent through the Activity so it and its views handle the key as they would a real press.
        val downConsumed = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        if (!downConsumed && dir != 0) {
            // Framework traversal, used only when the UI let the key pass.
            val cur = decor.findFocus() ?: decor
            // With nothing focused the search starts from the decor view. If no view lies in that
            // direction, focus stays put.
            cur.focusSearch(dir)?.let { it.requestFocus(dir) }
        }
        // UP is always sent, even after a consumed DOWN, so no handler is left waiting for a
        // release.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun dir(code: Int) = when (code) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        else -> 0  // no direction (OK / media): never moves focus
    }
}
