package com.melsavo.os

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.view.View
import com.melsavo.os.stubs.StubTvInputs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Home's TV parts: the inputs row, the media player card and the browser.
@RunWith(RobolectricTestRunner::class)
class HomeTvTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    @Before fun tv() { Lang.set(app, Lang.EN); StubTvInputs.install() }
    @After fun unlock() { AppGuard.lockedForTest = null }

    private fun home(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        while (started(it) != null) Unit
    }
    // What the screen started last, whichever context it started it from.
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity ?: shadowOf(app).nextStartedActivity
    private fun views(a: Activity, desc: String): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.contentDescription == desc && v.isClickable) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView); return out
    }
    private fun app(pkg: String, vararg filters: IntentFilter) {
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        filters.forEach { pm.addIntentFilterForActivity(c, it) }
    }

    @Test fun theInputsRowShowsUpToSixHdmiInputsAndOpensOne() {
        for (i in 1..7) StubTvInputs.add("hdmi$i", "HDMI $i", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        StubTvInputs.add("tuner", "Antenna", TvInputInfo.TYPE_TUNER, TvInputManager.INPUT_STATE_CONNECTED)
        val a = home()
        assertEquals(6, (1..7).count { views(a, "HDMI $it").isNotEmpty() })
        assertTrue(views(a, "Antenna").isEmpty())
        views(a, "HDMI 2")[0].performClick()
        val next = started(a)!!
        assertEquals(InputViewActivity::class.java.name, next.component!!.className)
        assertEquals("hdmi2", next.getStringExtra("input_id"))
        // With no screen to show the input on, the card tells which input it could not open.
        pm.removeActivity(ComponentName(app, InputViewActivity::class.java)); shadowOf(app).checkActivities(true)
        views(a, "HDMI 3")[0].performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not switch to HDMI 3"))
    }

    @Test fun aLockedAppForTheInputAsksItsPinFirst() {
        StubTvInputs.add("hdmi1", "Console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        app("org.example.live", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("content"); addDataAuthority("android.media.tv", null); addCategory(Intent.CATEGORY_DEFAULT) })
        AppGuard.lockedForTest = { it == "org.example.live" }
        val a = home()
        views(a, "Console")[0].performClick()
        assertNull(started(a))
        assertTrue(PinPromptGate.open())
    }

    @Test fun theMediaPlayerCardOpensTheInstalledPlayerAndTheRailOpensTheBrowser() {
        app("org.example.player", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            IntentFilter(Intent.ACTION_VIEW).apply { addDataType("video/*") })
        app("org.example.browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
        val a = home()
        views(a, "Media player")[0].performClick()
        assertEquals("org.example.player", started(a)!!.component!!.packageName)

        views(a, "Internet")[0].performClick()
        val browser = started(a)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.google.com", browser.dataString)
    }
}
