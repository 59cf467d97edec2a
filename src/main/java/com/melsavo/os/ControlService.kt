package com.melsavo.os

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class ControlService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel("ctl", "Phone control", NotificationManager.IMPORTANCE_MIN))
        }
        val n: Notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "ctl")
            else Notification.Builder(this))
            .setContentTitle("Infinity TV phone control is on")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .build()
        // If startForeground throws, the service stops and asks not to be restarted.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // From API 34 on, a foreground service type must be passed.
                startForeground(78, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(78, n)
            }
        } catch (e: Exception) {
            stopSelf(); return START_NOT_STICKY
        }
        // The server is held in the companion, so later start commands reuse the running instance.
        if (server == null) {
            val s = ControlServer(applicationContext, PORT,
                PairStore(applicationContext), AndroidSink(applicationContext),
                true, { f: ProFeature -> ProStore(applicationContext).has(f) })
            // The server is stored only after start succeeds. A failed start leaves it null and
            // stops the service.
            try { s.start(5000, false); server = s } catch (e: Exception) { stopSelf() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // It is cleared here so the next start creates a new server.
        server?.stop(); server = null
        super.onDestroy()
    }

    companion object {
        const val PORT = 8765
        @Volatile var server: ControlServer? = null
        // SKELETON: compile-only; the real one replaces it.
        fun readvertise(): Unit = TODO("skeleton")
        fun start(ctx: Context) {
            val i = Intent(ctx, ControlService::class.java)
            // Failures to start are ignored.
            try {
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (e: Exception) { }
        }
    }
}
