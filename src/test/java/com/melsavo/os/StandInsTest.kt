package com.melsavo.os

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melsavo.os.stubs.StandIns
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    // The hosts file and the trusted certificate carry Weather's own https fetch to the weather stand-in.
    @Test fun homeWeatherCardShowsTheReadingForTheSavedCity() {
        StandIns.up()
        val app = RuntimeEnvironment.getApplication()
        UiPrefs.setTempUnit(app, UiPrefs.TEMP_C)
        PlaceFinder.saveManual(app, Place("Giza", "Egypt", 30.01, 31.21, "manual", "EG"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The fetch thread posts the card's update after it caches the reading: run the main looper until it lands.
        val until = System.currentTimeMillis() + 20_000
        while ("☀️ 24°C" !in texts(home.window.decorView) && System.currentTimeMillis() < until) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        // Cairo is the nearest place in stubs/weather.tsv: 24.0 °C, clear sky.
        assertTrue(texts(home.window.decorView).toString(), texts(home.window.decorView).contains("☀️ 24°C"))
    }
}
