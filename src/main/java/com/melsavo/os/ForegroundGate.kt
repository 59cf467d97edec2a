package com.melsavo.os

// Decides whether an HDMI action can touch the TV now, or must first bring Infinity TV to the
// foreground.
object ForegroundGate {
    const val NEEDS_TV =
        "The TV is showing another app. Press Home on the TV remote (or enable the optional " +
            "accessibility service for the Infinity TV remote), then try again."

    // Pure core: returns the caption to show, or start()'s result once Infinity TV is visible.
    fun run(visible: () -> Boolean, pressHome: (() -> Boolean)?,
            waitMs: Long, stepMs: Long, sleep: (Long) -> Unit,
            start: () -> String): String {
        if (visible()) return start()              // already ours: no Home press at all
        if (pressHome == null) return NEEDS_TV     // no way to press Home: caption
        if (!pressHome()) return NEEDS_TV          // couldn't press
        // waitMs 3000 with stepMs 100 gives at most 30 sleeps, each followed by a check; waitMs <=
        // 0 skips the loop and returns HOME_DID_NOT_REACH_US.
        var waited = 0L
        while (waited < waitMs) {                  // bounded poll; re-checks after the last sleep
            sleep(stepMs); waited += stepMs
            if (visible()) return start()
        }
        return HOME_DID_NOT_REACH_US
    }

    // The check's caption wins (it is returned as is), otherwise the focus gate runs.
    fun guarded(check: () -> String?, visible: () -> Boolean, pressHome: (() -> Boolean)?,
                waitMs: Long, stepMs: Long, sleep: (Long) -> Unit,
                start: () -> String): String =
        check() ?: run(visible, pressHome, waitMs, stepMs, sleep, start)

    const val HOME_DID_NOT_REACH_US =
        "The TV is showing another app and Home did not open Infinity TV (it may not be the " +
            "TV's Home app). Open Infinity TV on the TV, then try again."

    /**
     * Fallback Home press, used only when no accessibility service instance exists; null then
     * means runOnTv returns NEEDS_TV unless Infinity TV is already visible.
     */
    @Volatile var iptvHome: (() -> Boolean)? = null

    // true while RemoteBus holds a live top activity of ours.
    fun ownVisible(): Boolean = RemoteBus.top?.get() != null

    // Check's caption first, then the focus gate with the TV's own wait and sleep.
    fun guardedOnTv(check: () -> String?, start: () -> String): String =
        check() ?: runOnTv(start)

    // Prefers the enabled accessibility service's Home press (posted to the main thread and
    // waited on for up to 2 s); with no service running, falls back to iptvHome.
    fun runOnTv(start: () -> String): String {
        val svc = InfinityAccessibilityService.instance
        val press: (() -> Boolean)? = if (svc == null) iptvHome else {
            {
                var ok = false
                val done = java.util.concurrent.CountDownLatch(1)
                // The press runs on the main thread while this thread blocks on the latch.
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // A throwing press counts as not pressed, and countDown still runs.
                    ok = try { svc.press("home") } catch (e: Exception) { false }; done.countDown()
                }
                // The await result is ignored: if nothing counts down within 2 s, ok is still
                // false and the press counts as failed.
                done.await(2, java.util.concurrent.TimeUnit.SECONDS)
                ok
            }
        }
        // The TV waits up to 3000 ms, polling every 100 ms.
        return run({ ownVisible() }, press, 3000, 100, { Thread.sleep(it) }, start)
    }
}
