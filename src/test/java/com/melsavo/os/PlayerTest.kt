package com.melsavo.os

import android.content.Intent
import com.melsavo.os.stubs.StubRenderers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    private val server = TvTestKit.Server()
    private val ctx = RuntimeEnvironment.getApplication()
    private val rules = ChannelRules(ctx)

    @Before fun playlist() {
        PlayerActivity.testRenderersFactory = StubRenderers.factory
        server.files["/news.wav"] = "audio/wav" to DlnaTest.wav(60)
        ChannelStore(ctx).importText("#EXTM3U\n#EXTINF:-1,News\n${server.url("/news.wav")}\n", "test")
    }
    @After fun stop() { server.stop(); PlayerActivity.testRenderersFactory = null }

    private fun id() = ChannelId.of(server.url("/news.wav"))
    private fun play(id: String, pin: String? = null) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent().putExtra("id", id).apply { if (pin != null) putExtra("pin", pin) }).setup().get()

    @Test fun aChannelPlaysCountsWatchedTimeAndStopsAtTheDailyLimit() {
        rules.limitMinutes = 1
        rules.addSeconds(50)
        val a = play(id())
        assertEquals(id(), PlayerActivity.started)
        assertTrue(TvTestKit.waitFor { PlayerActivity.lastPlayer!!.isPlaying })
        assertTrue(TvTestKit.waitFor(stepMs = 500, maxSteps = 12) { rules.usedSeconds() == 55 })
        assertTrue(TvTestKit.waitFor(stepMs = 500, maxSteps = 12) { "Daily watch limit reached" in TvTestKit.texts(a.window.decorView) })
        assertFalse(PlayerActivity.lastPlayer!!.playWhenReady)
        assertTrue(PlayerActivity.everPlayed)
    }

    @Test fun theGuardRefusesUnknownHiddenAndLockedChannels() {
        play("000000000000")
        assertEquals("unknown", PlayerActivity.denied)
        rules.setPin("1357"); rules.setLocked(id(), true)
        play(id())
        assertEquals("NeedPin", PlayerActivity.denied)
        play(id(), "0000")
        assertEquals("WrongPin", PlayerActivity.denied)
        play(id(), "1357")
        assertEquals(null, PlayerActivity.denied)
        rules.setHidden(id(), true)
        val a = play(id(), "1357")
        assertEquals("Hidden", PlayerActivity.denied)
        assertTrue("Cannot play News: this channel is hidden on the TV" in TvTestKit.texts(a.window.decorView))
    }
}
