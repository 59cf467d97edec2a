package com.melsavo.os

import android.content.Intent
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melsavo.os.stubs.StubTvInputs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InputsTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    @Before fun tv() {
        StubTvInputs.install()
        StubTvInputs.add("hdmi2", "Game console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        StubTvInputs.add("hdmi1", "Blu-ray", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_DISCONNECTED)
        StubTvInputs.add("tuner", "Antenna", TvInputInfo.TYPE_TUNER, TvInputManager.INPUT_STATE_CONNECTED)
    }

    private fun inputs() = Robolectric.buildActivity(InputsActivity::class.java, Intent()).setup().get()
    private fun titles(a: InputsActivity) = a.rowDiagnostics().map { it.split("|")[1] }
    private fun tile(a: InputsActivity, label: String): View =
        TvTestKit.find(a.window.decorView, View::class.java) { it.contentDescription == label }!!

    @Test fun inputsShowInOrderWithKindAndStateAndOpenInTheViewer() {
        val a = inputs()
        assertEquals(listOf("Blu-ray", "Game console", "Antenna"), titles(a))
        val shown = TvTestKit.texts(a.window.decorView)
        assertTrue("HDMI · Not connected" in shown)
        assertTrue("Tuner · Connected" in shown)
        tile(a, "Game console").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(InputViewActivity::class.java.name, next.component!!.className)
        assertEquals("hdmi2", next.getStringExtra("input_id"))
        // The header's alternate player opens the selected HDMI input in the viewer too; TV settings opens the system's.
        tile(a, "Blu-ray").requestFocus()
        TvTestKit.click(a.window.decorView, "Alternate HDMI player")
        assertEquals("hdmi1", shadowOf(a).nextStartedActivity.getStringExtra("input_id"))
        TvTestKit.click(a.window.decorView, "TV settings")
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun refreshRereadsStatesAndCustomizeKeepsHiddenIds() {
        val a = inputs()
        StubTvInputs.setState("hdmi1", TvInputManager.INPUT_STATE_CONNECTED)
        TvTestKit.click(a.window.decorView, "Refresh inputs ↻")
        assertFalse("HDMI · Not connected" in TvTestKit.texts(a.window.decorView))

        TvTestKit.click(a.window.decorView, "Customize inputs")
        tile(a, "Blu-ray").performClick()
        TvTestKit.click(a.window.decorView, "Done")
        assertEquals(listOf("Game console", "Antenna"), titles(a))
        assertEquals(setOf("hdmi1"), InputPrefs.hidden(a))
        // An id the TV no longer reports is pruned from what is shown as hidden.
        assertEquals(listOf("Game console", "Antenna"), titles(inputs()))
    }

    @Test fun theSourceListTileOpensTheTvsListAndDiagnoseReportsWhatTheTvSays() {
        val c = android.content.ComponentName("org.example.tvsettings", "org.example.tvsettings.Sources")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(c)
            addIntentFilterForActivity(c, android.content.IntentFilter(TvActions.ACTION_VIEW_INPUTS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val a = inputs()
        assertTrue(titles(a)[0].startsWith("TV source list · "))
        (a.window.decorView.findViewWithTag<View>("title").parent.parent as View).performClick()
        assertEquals(TvActions.ACTION_VIEW_INPUTS, shadowOf(a).nextStartedActivity.action)
        TvTestKit.click(a.window.decorView, "Diagnose inputs")
        val msg = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, msg.contains("Source list: handled by "))
        assertTrue(msg, msg.contains("Blu-ray · HDMI · Not connected"))
        assertTrue(msg, msg.contains("Route: no app handles it, this app's own screen is used"))
        assertTrue(msg, msg.contains("Setup: offered by the input"))
        assertTrue(msg, msg.contains("Live TV: no app handles it"))
    }

    @Test fun tunerActionsSetUpChannelsAndExplainAMissingLiveTv() {
        val a = inputs()
        tile(a, "Antenna").requestFocus()
        TvTestKit.click(a.window.decorView, "Set up channels")
        assertEquals("${StubTvInputs.PKG}.SetupActivity", shadowOf(a).nextStartedActivity.component!!.className)
        TvTestKit.click(a.window.decorView, "Open Live TV")
        assertTrue(TvTestKit.texts(a.window.decorView).any { it.startsWith("No app on this TV handles Live TV for this input.") })
    }
}
