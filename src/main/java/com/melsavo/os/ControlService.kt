/*
 * Runs the phone-control HTTP server inside a foreground service and keeps a DNS-SD advertisement
 * of it on the LAN. Each start command posts a minimal notification and enters the foreground. It
 * then starts a ControlServer if the companion holds none, and advertises it if no advertisement
 * stands. onDestroy stops the server and calls readvertise, which then only withdraws. The server,
 * context and listener live in the companion and are shared across instances and calls, which is
 * why readvertise is synchronized.
 */
package com.melsavo.os

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.IBinder

class ControlService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26; IMPORTANCE_MIN keeps this one as quiet as
        // possible.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel("ctl", "Phone control", NotificationManager.IMPORTANCE_MIN))
        }
        val n: Notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "ctl")
            else Notification.Builder(this))
            .setContentTitle("Infinity TV phone control is on")
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // On API 34 and above the call also names the special-use service type; 78 is the
                // notification id.
                startForeground(78, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(78, n)
            }
        } catch (e: Exception) {
            // If entering the foreground throws, the service stops without starting a server and
            // asks not to be restarted.
            stopSelf(); return START_NOT_STICKY
        }
        if (server == null) {
            val s = ControlServer(applicationContext, PORT,
                PairStore(applicationContext), AndroidSink(applicationContext),
                true, { f: ProFeature -> ProStore(applicationContext).has(f) })
            // server is assigned only after start returns, so a failed start leaves it null and
            // the next start command tries again.
            try { s.start(5000, false); server = s } catch (e: Exception) { stopSelf() }
        }
        // A start command registers the running server's LAN advertisement unless it stands already.
        app = applicationContext; if (advert == null) readvertise()
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing server first makes the following readvertise withdraw the advertisement and
        // return without registering.
        server?.stop(); server = null
        readvertise()
        super.onDestroy()
    }

    companion object {
        const val PORT = 8765
        /** The server answers HTTP, so browsers and phones find it as a web service. */
        const val SERVICE_TYPE = "_http._tcp."
        @Volatile var server: ControlServer? = null
        private var app: Context? = null
        private var advert: NsdManager.RegistrationListener? = null

        /**
         * Withdraws the LAN advertisement and, while the server runs and DiscoveryPrefs.advertise
         * is on, registers it again under the saved TV name. An empty name cannot be advertised,
         * so it withdraws too.
         */
        @Synchronized fun readvertise() {
            // Nothing happens until a start command has stored the application context.
            val c = app ?: return
            val nsd = c.getSystemService(NsdManager::class.java)
            // A registration that failed is no longer known to NsdManager, which then refuses it.
            advert?.let { try { nsd.unregisterService(it) } catch (e: IllegalArgumentException) { } }
            advert = null
            val s = server ?: return
            val p = DiscoveryPrefs(c)
            if (!p.advertise || p.tvName.isEmpty()) return
            val l = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onRegistrationFailed(i: NsdServiceInfo, err: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, err: Int) {}
            }
            nsd.registerService(NsdServiceInfo().apply {
                // The advertised port comes from the running server's listeningPort, not from
                // PORT.
                serviceName = p.tvName; serviceType = SERVICE_TYPE; port = s.listeningPort
            }, NsdManager.PROTOCOL_DNS_SD, l)
            // The listener is kept so the next call can unregister this registration.
            advert = l
        }
        fun start(ctx: Context) {
            val i = Intent(ctx, ControlService::class.java)
            try {
                // startForegroundService exists only from API 26; any exception from starting the
                // service is swallowed.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
            } catch (e: Exception) { }
        }
    }
}
