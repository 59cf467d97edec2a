package com.melsavo.os

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import java.lang.ref.WeakReference

// Shared state for remote control: the current top Activity, a short history of
// this process's lifecycle events, and the keys accepted remotely.
object RemoteBus {

    // Current top Activity, held weakly so it is never leaked.
    @Volatile var top: WeakReference<Activity>? = null

    // How many of this process's activities are started (between onStart and onStop).
    @Volatile var started = 0

    // Rolling history of lifecycle events, newest at the back, capped at 4.
    private val life = ArrayDeque<Pair<String, Long>>()  // (screen + " " + event, ms)

    /**
     * Synchronized so note and trail, called from any thread, never see the deque mid-change.
     */
    @Synchronized fun note(a: Activity, ev: String) {
        life.addLast(a.javaClass.simpleName + " " + ev to SystemClock.elapsedRealtime())
        // Drops the oldest entries until at most four remain.
        while (life.size > 4) life.removeFirst()
    }

    // " [Movies paused 3s ago, Movies destroyed 3s ago]", or
    // " [no screen of this app since it started]" when nothing was noted yet.
    @Synchronized fun trail(): String {
        if (life.isEmpty()) return " [no screen of this app since it started]"
        val now = SystemClock.elapsedRealtime()
        // Ages are whole seconds, truncated: an event 2999 ms old reads "2s ago".
        return " [" + life.joinToString(", ") { (e, t) -> "$e ${(now - t) / 1000}s ago" } + "]"
    }

    // key name -> Android KeyEvent code, for the small, fixed set we accept
    // remotely. Kept here (not scattered) so the supported list is one place.
    val keys: Map<String, Int> = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP,
        "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER,
        "back" to KeyEvent.KEYCODE_BACK,
        "play_pause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
    )
}
