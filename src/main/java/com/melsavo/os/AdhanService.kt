/*
 * A foreground service that shows a low-importance notification titled with the "name" extra and
 * plays R.raw.adhan with alarm usage. It stops itself when the recording completes, when the
 * player can't be created, when playback throws, or when a "STOP" action arrives. The shared
 * playing flag becomes true on start and false on completion and in onDestroy, so other code can
 * poll it.
 */
package com.melsavo.os

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.util.Log

/** Plays the adhan as a foreground service, stops itself at the recording's
 *  end, and exposes `playing`. */
class AdhanService : Service() {
    private var mp: MediaPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopSelf leads to onDestroy, which releases the player and clears playing.
        if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(NotificationChannel("adhan", "Adhan", NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(this).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setChannelId("adhan")
        }.setContentTitle("Adhan " + (intent?.getStringExtra("name") ?: ""))
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).build()
        // The service goes foreground before any playback attempt, so the notification shows even
        // if playback then fails.
        startForeground(77, note)
        try {
            // A second start releases the current player first, so recordings never overlap and
            // playback restarts from the beginning.
            mp?.release()
            mp = MediaPlayer.create(this, R.raw.adhan,
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(), 0)
                ?.apply { setOnCompletionListener { playing = false; stopSelf() }; start(); playing = true }
            // create returned null, so there is nothing to play and the service ends.
            if (mp == null) stopSelf()
        } catch (e: Exception) { Log.e("Adhan", "playback failed: $e"); stopSelf() }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { mp?.release(); mp = null; playing = false; super.onDestroy() }

    companion object { @Volatile var playing: Boolean = false }
}
