package com.melsavo.os

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

// The process: applies the saved language and starts the internet remote once at start, and tells
// RemoteBus which screen of this app is in front (for RemoteScreens, ForegroundGate and AndroidSink).
class TvApp : Application(), Application.ActivityLifecycleCallbacks {
    override fun onCreate() {
        super.onCreate()
        Lang.init(this)
        // A linked, enabled internet remote reconnects at process start; a no-op otherwise.
        RelayRunner.ensure(this)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(a: Activity, b: Bundle?) = RemoteBus.note(a, "created")
    override fun onActivityStarted(a: Activity) { RemoteBus.started++; RemoteBus.note(a, "started") }
    override fun onActivityResumed(a: Activity) { RemoteBus.top = WeakReference(a); RemoteBus.note(a, "resumed") }
    override fun onActivityPaused(a: Activity) {
        // Only the screen that is on top clears it; a later screen may already have resumed.
        if (RemoteBus.top?.get() === a) RemoteBus.top = null
        RemoteBus.note(a, "paused")
    }
    override fun onActivityStopped(a: Activity) { RemoteBus.started--; RemoteBus.note(a, "stopped") }
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) = RemoteBus.note(a, "destroyed")
}
