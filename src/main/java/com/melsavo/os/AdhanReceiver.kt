package com.melsavo.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/** Fires when Adhan is due -> start the audible AdhanService, then chain to the next prayer. */
class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action is ignored and does not reschedule.
        if (i.action != AdhanScheduler.ACTION) return
        if (AdhanScheduler.enabled(c)) {
            val svc = Intent(c, AdhanService::class.java).putExtra("name", AdhanScheduler.nextName(c) ?: "")
            // From API 26 a service started from the background must be started as a foreground
            // service.
            try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(svc) else c.startService(svc) }
            catch (e: Exception) { Log.e("Adhan", "cannot start service: $e") }
        }
        // Runs even when Adhan is disabled or the service fails to start, so the chain is never
        // dropped.
        AdhanScheduler.scheduleNext(c, System.currentTimeMillis() + 1000) // schedule the next prayer
    }
}
