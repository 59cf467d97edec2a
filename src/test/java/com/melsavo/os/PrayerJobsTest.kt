package com.melsavo.os

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import com.melsavo.os.stubs.StandIns
import org.robolectric.shadows.ShadowDialog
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

    // ---- Worship ----

    @Test fun worshipShowsQiblaKeepsTheTasbihAndOpensPrayerTimes() {
        PlaceFinder.saveManual(app, cairo)
        var ctl = Robolectric.buildActivity(WorshipActivity::class.java).setup()
        var root = ctl.get().window.decorView
        assertTrue(texts(root).any { it.startsWith("Qibla from Cairo: 136° SE from true north, 1287 km to the Kaaba.") })
        assertTrue(texts(root).any { it.startsWith("Alhamdulillah  x33") })
        repeat(33) { click(root, "Count") }
        assertEquals("Round 1 complete", ShadowToast.getTextOfLatestToast())
        ctl.destroy()
        // Kept in preferences: a new screen starts from them.
        ctl = Robolectric.buildActivity(WorshipActivity::class.java).setup()
        root = ctl.get().window.decorView
        assertTrue(texts(root).contains("33  (round 1, target 33)"))
        click(root, "Target 33")
        assertTrue(texts(root).contains("33  (round 0, target 99)"))
        click(root, "Prayer times")
        assertEquals(PrayerActivity::class.java.name, shadowOf(ctl.get()).nextStartedActivity.component?.className)
    }

    // ---- City: quick and nearby lists from cities5000.tsv.dat ----

    private fun pickFromList(i: Int) {
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        d.listView.performItemClick(null, i, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun quickCityIsSavedAndRearmsTheAdhan() {
        AdhanScheduler.setEnabled(app, true)
        assertNull(AdhanScheduler.nextName(app))
        val a = Robolectric.buildActivity(CityActivity::class.java).setup().get()
        click(a.window.decorView, "Quick cities")
        pickFromList(CityList.QUICK.indexOfFirst { it.first == "360630" })
        val p = PlaceFinder.manual(app)!!
        assertEquals(listOf("Cairo", "EG"), listOf(p.city, p.cc))
        assertEquals(30.06263, p.lat!!, 1e-6)
        assertNotNull(alarms(a).nextScheduledAlarm)
        assertNotNull(AdhanScheduler.nextName(app))
    }

    @Test fun nearbyCitiesComeFromTheLocationFix() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = Robolectric.buildActivity(CityActivity::class.java).setup().get()
        shadowOf(a.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.008; longitude = 31.211; time = System.currentTimeMillis() })
        click(a.window.decorView, "Nearby cities")
        for (i in 0..200) { shadowOf(Looper.getMainLooper()).idle(); if (ShadowDialog.getLatestDialog() != null) break; Thread.sleep(25) }
        assertEquals("City data: GeoNames (CC BY 4.0)", a.place.text)
        pickFromList(0)
        assertEquals("Giza", PlaceFinder.manual(app)?.city)
    }

    private fun waitFor(what: String, ok: () -> Boolean) {
        for (i in 0..600) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(25) }
        throw AssertionError("waited for $what")
    }

    @Test fun detectAndManualSearchResolveThroughTheGeocodingStandIn() {
        StandIns.up()
        // A TV without the system's geocoder, as many are: Robolectric's answers a search by name only
        // after its 15 s timeout, which would race the wait below.
        org.robolectric.shadows.ShadowGeocoder.setIsPresent(false)
        AdhanScheduler.setEnabled(app, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val a = Robolectric.buildActivity(CityActivity::class.java).setup().get()
        val root = a.window.decorView
        shadowOf(a.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 24.70; longitude = 46.70; time = System.currentTimeMillis() })
        click(root, "Detect my city")
        waitFor("detection") { a.place.text.startsWith("Detected city") }
        assertEquals("Detected city: Riyadh, Saudi Arabia  (fresh location fix, resolved by OpenStreetMap Nominatim)", a.place.text)
        assertEquals("SA", PlaceFinder.saved(app)?.cc)
        assertNotNull(alarms(a).nextScheduledAlarm)
        val riyadhAt = AdhanScheduler.nextAt(app)

        click(root, "Set city manually")
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        views(d.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("Amman")
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("search") { a.place.text.startsWith("City (set manually") }
        val p = PlaceFinder.manual(app)!!
        assertEquals(listOf("Amman", "JO"), listOf(p.city, p.cc))
        assertEquals(31.9454, p.lat!!, 1e-4)
        // Re-armed for Amman, about 43 minutes of longitude west of Riyadh.
        assertNotEquals(riyadhAt, AdhanScheduler.nextAt(app))
    }

    // ---- Weather: the stand-in's reading for the saved city, cached by place, in the unit from Settings ----

    private fun refreshed() {
        var done = false
        Weather.refresh(app) { done = true }
        for (i in 0..800) { shadowOf(Looper.getMainLooper()).idle(); if (done) return; Thread.sleep(25) }
        throw AssertionError("no weather")
    }

    @Test fun weatherIsFetchedForTheSavedCityAndTheCardUsesTheChosenUnit() {
        StandIns.up()
        PlaceFinder.saveManual(app, Place("Riyadh", null, 24.69, 46.72, "manual", "SA"))
        refreshed()
        assertEquals(29.0, Weather.cached(app)!!.tempC, 0.0)
        val at = app.getSharedPreferences("weather", Context.MODE_PRIVATE).getLong("at", 0L)
        // A reading is shown up to 3 hours old, and fetched again after 30 minutes plus the jitter.
        assertNull(Weather.cached(app, at + 3 * 3_600_000L + 1))
        assertFalse(Weather.needsRefresh(at + 30 * 60_000L + 119_000L, at, 120_000L))
        assertTrue(Weather.needsRefresh(at + 32 * 60_000L, at, 120_000L))
        assertTrue(Weather.needsRefresh(at - 1, at, 0L))
        // Another city: a new reading at once.
        PlaceFinder.saveManual(app, cairo)
        refreshed()
        UiPrefs.setTempUnit(app, UiPrefs.TEMP_F)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(texts(home.window.decorView).contains("\u2600\uFE0F 75°F"))
    }
}
