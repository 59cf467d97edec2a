package com.melsavo.os

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cairo = Place("Cairo", "Egypt", 30.0444, 31.2357, "manual", "EG")

    @Before fun english() { Lang.set(app, Lang.EN) }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(v: View, label: String) = views(v).filterIsInstance<TextView>().first { it.text == label }.performClick()
    private fun alarms(c: Context = app) = shadowOf(c.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    // ---- PrayerCalc: each time falls on the requested local date ----

    @Test fun timesFallOnTheRequestedDateEastAndWestOfUtc() {
        // Jakarta (UTC+7): Fajr's local hour is below the offset. New York in summer (UTC-4):
        // Maghrib and Isha lie beyond 24 - 4 hours UTC.
        for ((lat, lon, id) in listOf(Triple(-6.2, 106.8, "Asia/Jakarta"), Triple(40.71, -74.0, "America/New_York"))) {
            val tz = TimeZone.getTimeZone(id)
            val t = PrayerCalc.times(2024, 6, 15, lat, lon, tz)
            for (ms in t) assertEquals(id, 15, Calendar.getInstance(tz).apply { timeInMillis = ms }.get(Calendar.DAY_OF_MONTH))
            // Just after local midnight, the next prayer is that same morning's Fajr.
            val justAfter = Calendar.getInstance(tz).apply { clear(); set(2024, 5, 15, 0, 30) }.timeInMillis
            assertEquals("Fajr" to t[0], PrayerCalc.next(justAfter, lat, lon, tz))
        }
    }

    // ---- Prayer times & adhan screen ----

    @Test fun prayerScreenShowsTheSixTimesAndTogglesTheAdhan() {
        PlaceFinder.saveManual(app, cairo)
        val a = Robolectric.buildActivity(PrayerActivity::class.java, Intent(app, PrayerActivity::class.java)).setup().get()
        val root = a.window.decorView
        val shown = texts(root)
        assertTrue(shown.contains("City: Cairo (set manually)"))
        for (n in PrayerCalc.NAMES) assertTrue(n, shown.any { it.matches(Regex("$n +\\d{1,2}:\\d\\d.*")) })
        assertTrue(shown.contains("Time zone: Africa/Cairo"))
        click(root, "Adhan on/off")
        assertTrue(AdhanScheduler.enabled(app))
        assertEquals(AdhanScheduler.nextAt(app), alarms(a).nextScheduledAlarm!!.triggerAtTime)
        assertTrue(texts(root).any { it.startsWith("Adhan: ON  ·  next: ") })
        click(root, "Adhan on/off")
        assertFalse(AdhanScheduler.enabled(app))
        assertNull(alarms(a).nextScheduledAlarm)
    }

    @Test fun prayerScreenWithoutACityOffersTheCityScreen() {
        val a = Robolectric.buildActivity(PrayerActivity::class.java).setup().get()
        click(a.window.decorView, "City for weather and prayer")
        assertEquals(CityActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // No place: no zone to cycle.
        click(a.window.decorView, "Time zone")
        assertEquals("This country has one time zone, or no city is set.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun delayStopsAtTheMaximumAndMethodCycles() {
        PlaceFinder.saveManual(app, cairo)
        val root = Robolectric.buildActivity(PrayerActivity::class.java).setup().get().window.decorView
        repeat(7) { click(root, "Delay +5 min") }
        assertEquals(AdhanScheduler.MAX_DELAY, AdhanScheduler.delay(app))
        assertEquals("Maximum delay is 30 minutes", ShadowToast.getTextOfLatestToast())
        click(root, "Reset delay")
        assertEquals(0, AdhanScheduler.delay(app))
        click(root, "Calculation method")
        assertEquals(Method.EGYPT, AdhanScheduler.method(app))
        assertTrue(texts(root).contains("Method: Egyptian General Authority of Survey"))
    }

    // ---- Adhan: alarm, receiver, service, next alarm ----

    @Test fun alarmReachesTheReceiverWhichStartsTheServiceAndRearms() {
        PlaceFinder.saveManual(app, cairo)
        AdhanScheduler.setEnabled(app, true)
        val first = alarms().nextScheduledAlarm
        assertNotNull(first)
        val name = AdhanScheduler.nextName(app)
        first!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val svc = shadowOf(app).nextStartedService
        assertEquals(AdhanService::class.java.name, svc.component?.className)
        assertEquals(name, svc.getStringExtra("name"))
        assertNotNull(alarms().nextScheduledAlarm)

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val ctl = Robolectric.buildService(AdhanService::class.java, svc).create().startCommand(0, 1)
        assertNotNull(shadowOf(ctl.get()).lastForegroundNotification)
        assertTrue(AdhanService.playing)
        ctl.withIntent(Intent(app, AdhanService::class.java).setAction("STOP")).startCommand(0, 2)
        assertTrue(shadowOf(ctl.get()).isStoppedBySelf)
        ctl.destroy()
        assertFalse(AdhanService.playing)
    }
}
