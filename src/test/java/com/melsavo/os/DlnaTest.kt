package com.melsavo.os

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.melsavo.os.stubs.StubRenderers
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
    @After fun stop() { server.stop(); PlayerActivity.testRenderersFactory = null; AppGuard.lockedForTest = null }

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
}
