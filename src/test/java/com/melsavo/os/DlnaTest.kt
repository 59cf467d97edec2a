package com.melsavo.os

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.melsavo.os.stubs.StubMediaServer
import com.melsavo.os.stubs.StubRenderers
import android.view.View
import android.widget.EditText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    private val server = TvTestKit.Server()
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    @After fun stop() { server.stop(); DlnaActivity.clientFactory = { UpnpClient() }; PlayerActivity.testRenderersFactory = null; AppGuard.lockedForTest = null }

    private fun view(title: String, url: String?, mime: String?): Activity {
        DlnaSession.item = UpnpItem("1", title, false, url, mime)
        return Robolectric.buildActivity(DlnaViewActivity::class.java, Intent()).setup().get()
    }

    private fun shown(a: Activity) = TvTestKit.texts(a.window.decorView)

    companion object {
        fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()

        /** Mono 16-bit PCM at 8 kHz, [seconds] long. */
        fun wav(seconds: Int): ByteArray {
            val data = 8000 * 2 * seconds
            val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            return b.array()
        }
    }

    @Test fun aPhotoFromTheServerIsShown() {
        server.files["/pic.png"] = "image/png" to png(3, 2)
        val a = view("Beach", server.url("/pic.png"), "image/png")
        val img = TvTestKit.find(a.window.decorView, ImageView::class.java)!!
        assertTrue(TvTestKit.waitFor { img.drawable != null })
        assertEquals(3, (img.drawable as BitmapDrawable).bitmap.width)
    }

    @Test fun photoAndAddressFailuresAreSaid() {
        val missing = view("Gone", server.url("/none.jpg"), null)
        assertTrue(TvTestKit.waitFor { "Could not show this photo" in shown(missing) })
        // An address off the LAN is never fetched.
        assertTrue("This file has no playable address" in shown(view("Far", "http://8.8.8.8/a.jpg", "image/jpeg")))
        assertTrue("This file has no playable address" in shown(view("None", null, "video/mp4")))
    }

    @Test fun audioPlaysThroughLanHttpDataSource() {
        PlayerActivity.testRenderersFactory = StubRenderers.factory
        server.files["/song.wav"] = "audio/wav" to wav(30)
        val a = view("Song", server.url("/song.wav"), "audio/wav")
        val p = TvTestKit.find(a.window.decorView, PlayerView::class.java)!!.player!!
        assertTrue(TvTestKit.waitFor { p.isPlaying })
        assertTrue(server.hits.contains("/song.wav"))
    }

    @Test fun whatCannotPlayGoesToAnotherPlayerUnlessAppLockHoldsThemAll() {
        PlayerActivity.testRenderersFactory = StubRenderers.factory
        server.files["/clip.mp4"] = "video/mp4" to ByteArray(4000) { 7 }
        val a = view("Clip", server.url("/clip.mp4"), "video/mp4")
        assertTrue(TvTestKit.waitFor { "This file cannot be played here. Press OK to try another player." in shown(a) })
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertTrue("No other player is installed" in shown(a))

        val pm = shadowOf(a.packageManager)
        val player = android.content.ComponentName("org.example.player", "org.example.player.Play")
        pm.addActivityIfNotPresent(player)
        pm.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply { addDataType("video/*"); addDataScheme("http") })
        AppGuard.lockedForTest = { it == player.packageName }
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertTrue("Other players are locked by App lock" in shown(a))

        AppGuard.lockedForTest = null
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null)
        assertEquals(server.url("/clip.mp4"), shadowOf(a).nextStartedActivity.dataString)
    }

    private fun rows(a: Activity, prefix: String): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.contentDescription?.startsWith(prefix) == true) out.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView); return out
    }

    private fun mediaServer(): StubMediaServer {
        val photos = (1..150).map { StubMediaServer.Entry("p$it", "Pic %03d".format(it), "image/png", png(2, 2)) }
        return StubMediaServer("Stub Media", StubMediaServer.Entry("0", "root", kids = listOf(
            StubMediaServer.Entry("f1", "Holiday", kids = photos), StubMediaServer.Entry("v1", "Clip", "video/mp4", ByteArray(10)))))
            .also { m -> DlnaActivity.clientFactory = { UpnpClient("127.0.0.1", m.ssdpPort) } }
    }

    @Test fun searchFindsTheServerBrowsesAHundredAtATimeAndOpensAPhoto() {
        val media = mediaServer()
        try {
            val a = Robolectric.buildActivity(DlnaActivity::class.java, Intent()).setup().get()
            assertTrue(TvTestKit.waitFor(maxSteps = 3000) { rows(a, "Stub Media").isNotEmpty() })
            rows(a, "Stub Media")[0].performClick()
            assertTrue(TvTestKit.waitFor(maxSteps = 1000) { rows(a, "Holiday").isNotEmpty() })
            rows(a, "Holiday")[0].performClick()
            assertTrue(TvTestKit.waitFor(maxSteps = 1000) { rows(a, "More").isNotEmpty() })
            assertEquals(100, rows(a, "Pic ").size)
            rows(a, "More")[0].performClick()
            assertTrue(TvTestKit.waitFor(maxSteps = 1000) { rows(a, "Pic ").size == 150 })
            assertTrue(rows(a, "More").isEmpty())
            rows(a, "Pic 007")[0].performClick()
            assertEquals(DlnaViewActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            assertEquals("http://127.0.0.1:${media.listeningPort}/media/p7", DlnaSession.item!!.resUrl)
        } finally { media.stop() }
    }

    @Test fun connectManuallyReportsEachProbeStep() {
        val media = mediaServer()
        try {
            val a = Robolectric.buildActivity(DlnaActivity::class.java, Intent()).setup().get()
            assertTrue(TvTestKit.waitFor(maxSteps = 3000) { rows(a, "Connect manually").isNotEmpty() })
            rows(a, "Connect manually")[0].performClick()
            val field = TvTestKit.find(a.window.decorView, EditText::class.java)!!
            field.setText("8.8.8.8")
            rows(a, "Test connection")[0].performClick()
            assertTrue(TvTestKit.waitFor(maxSteps = 3000) { "\u2717 Address not accepted. Use a local IP or a full http address." in shown(a) })
            field.setText("127.0.0.1")
            rows(a, "Test connection")[0].performClick()
            assertTrue(TvTestKit.waitFor(maxSteps = 3000) { shown(a).any { it.contains("\u2713 Top folder returned 2 entries") } })
            val report = shown(a).first { it.contains("Top folder") }
            assertTrue(report, report.startsWith("\u2713 Address accepted\n\u2713 Server answered the direct search in "))
            assertTrue(report, report.contains("\u2713 It is a media server that offers folders"))
        } finally { media.stop() }
    }
}
