package com.melsavo.os

import com.melsavo.os.stubs.StandIns
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)

    // The hosts file and the trusted certificate carry Weather's own https fetch to the weather stand-in.
    @Test fun homeWeatherCardShowsTheReadingForTheSavedCity() {
        StandIns.up()
        val app = RuntimeEnvironment.getApplication()
        UiPrefs.setTempUnit(app, UiPrefs.TEMP_C)
        PlaceFinder.saveManual(app, Place("Giza", "Egypt", 30.01, 31.21, "manual", "EG"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The fetch thread posts the card's update after it caches the reading: run the main looper until it lands.
        // Cairo is the nearest place in stubs/weather.tsv: 24.0 °C, clear sky.
        val shown = { TvTestKit.texts(home.window.decorView) }
        val ok = TvTestKit.waitFor(maxSteps = 4000) { "☀️ 24°C" in shown() }
        assertTrue(shown().toString(), ok)
    }
}
