package com.melsavo.os

import android.content.Intent
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.view.View
import android.widget.TextView
import com.melsavo.os.stubs.StubTvInputs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InputViewTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    @Before fun tv() { StubTvInputs.install() }

    private fun viewer(id: String, label: String) = Robolectric.buildActivity(InputViewActivity::class.java,
        Intent().putExtra("input_id", id).putExtra("input_label", label)).setup()

    private fun status(a: InputViewActivity) =
        TvTestKit.find(a.window.decorView, TextView::class.java) { it.text.startsWith("Opening") || it.text.startsWith("The TV") }

    @Test fun aConnectedInputIsTunedAndItsPictureShown() {
        StubTvInputs.add("hdmi1", "Console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        val a = viewer("hdmi1", "Console").get()
        TvTestKit.idle()
        assertEquals(listOf("hdmi1 content://android.media.tv/passthrough/hdmi1"), StubTvInputs.tuned)
        assertEquals(View.GONE, status(a)!!.visibility)
    }

    @Test fun noAnswerIsSaidAtEightSecondsAndTheViewerGivesUpAtTwentyFive() {
        StubTvInputs.add("hdmi1", "Console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED, answers = false)
        val a = viewer("hdmi1", "Console").get()
        TvTestKit.waitFor(stepMs = 1000, maxSteps = 7) { false }
        assertFalse(TvTestKit.texts(a.window.decorView).any { it.startsWith("The TV did not answer") })
        TvTestKit.waitFor(stepMs = 1000, maxSteps = 2) { false }
        assertTrue(TvTestKit.texts(a.window.decorView).any { it.startsWith("The TV did not answer. Press Back to return.") })
        assertFalse(a.isFinishing)
        assertTrue(TvTestKit.waitFor(stepMs = 1000, maxSteps = 20) { a.isFinishing })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not switch to Console"))
    }

    @Test fun aDisconnectedSourceGetsThePanelAndRetryTunesAgain() {
        StubTvInputs.add("hdmi1", "Console", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_DISCONNECTED)
        val c = viewer("hdmi1", "Console")
        TvTestKit.idle()
        val shown = TvTestKit.texts(c.get().window.decorView)
        assertTrue(shown.containsAll(listOf("The TV reports the source is not connected", "TV settings", "Retry", "Switch input")))
        val first = c.get()
        StubTvInputs.setState("hdmi1", TvInputManager.INPUT_STATE_CONNECTED)
        TvTestKit.click(first.window.decorView, "Retry")
        val again = c.get()
        // The relaunch keeps the screen's place: nothing finishes it (on a TV a finish here closes
        // the relaunched screen too).
        assertTrue(again !== first)
        assertFalse(first.isFinishing || again.isFinishing)
        assertEquals(2, StubTvInputs.tuned.size)
        assertEquals(View.GONE, status(again)!!.visibility)
    }
}
