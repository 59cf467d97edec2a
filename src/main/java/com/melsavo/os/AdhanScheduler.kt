/*
 * Stores adhan settings in a private "adhan" preferences file and keeps at most one broadcast
 * alarm to AdhanReceiver armed for the next prayer. Each setter for enabled, method or delay
 * reschedules while adhan is enabled, so the armed time follows the current settings. Disabling
 * cancels the alarm and forgets what was armed. scheduleNext picks the manual place before the
 * saved one and asks PrayerCalc for the next prayer with the current method and delay. It then
 * arms the alarm and records the prayer name and epoch-millisecond time for nextName and nextAt.
 */
package com.melsavo.os

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

object AdhanScheduler {
    const val ACTION = "com.melsavo.os.ADHAN"
    private const val REQ = 1
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("adhan", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", false)
    fun setEnabled(c: Context, v: Boolean) { prefs(c).edit().putBoolean("enabled", v).apply()
        if (v) scheduleNext(c) else cancel(c) }
    /**
     * An unknown or missing stored name falls back to MWL instead of throwing.
     */
    fun method(c: Context) = runCatching { Method.valueOf(prefs(c).getString("method", "MWL")!!) }.getOrDefault(Method.MWL)
    fun setMethod(c: Context, m: Method) { prefs(c).edit().putString("method", m.name).apply()
        if (enabled(c)) scheduleNext(c) }
    // Delay in minutes applied to each calculated prayer time, clamped to
    // 0..MAX_DELAY. 0 = off.
    const val MAX_DELAY = 30
    fun delay(c: Context) = prefs(c).getInt("delay_min", 0).coerceIn(0, MAX_DELAY)
    fun setDelay(c: Context, v: Int) { prefs(c).edit().putInt("delay_min", v.coerceIn(0, MAX_DELAY)).apply()
        if (enabled(c)) scheduleNext(c) }

    // What's armed.
    fun nextName(c: Context) = prefs(c).getString("nextName", null)
    fun nextAt(c: Context) = prefs(c).getLong("nextAt", 0L)

    /**
     * The request code and action never change, so every call yields the same PendingIntent.
     * Scheduling again replaces the armed alarm, and cancel removes it.
     */
    private fun pi(c: Context) = PendingIntent.getBroadcast(c, REQ,
        Intent(c, AdhanReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    fun cancel(c: Context) { (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi(c))
        prefs(c).edit().remove("nextAt").remove("nextName").apply() }

    /** Exact alarms need the special access on Android 12+; inexact (batched)
     *  is the fallback. */
    fun exactAllowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** Compute the next prayer for the manual or saved place, arm the
     *  alarm, remember what's armed. */
    fun scheduleNext(c: Context, now: Long = System.currentTimeMillis()): Long? {
        if (!enabled(c)) return null
        // Returning null here leaves any earlier alarm and its remembered name and time untouched.
        val g = PlaceFinder.manual(c) ?: PlaceFinder.saved(c) ?: return null
        val lat = g.lat ?: return null
        val lon = g.lon ?: return null
        val zone = PlaceZone.forPlace(c, g).zone
        val next = PrayerCalc.next(now, lat, lon, zone, method(c), delay(c)) ?: return null
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Both branches use RTC_WAKEUP with allow-while-idle, so the alarm can fire in Doze. Only
        // the inexact one may be batched late.
        if (exactAllowed(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.second, pi(c))
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.second, pi(c))
        // next.first is the prayer name and next.second its epoch-millisecond time.
        prefs(c).edit().putString("nextName", next.first).putLong("nextAt", next.second).apply()
        return next.second
    }
}
