package com.melsavo.os

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @org.junit.Before fun english() = Lang.set(org.robolectric.RuntimeEnvironment.getApplication(), Lang.EN)
    private val server = TvTestKit.Server()
    @After fun stop() = server.stop()

    private fun m3u() = ("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Alpha News\n${server.url("/a.wav")}\n" +
        "#EXTINF:-1 group-title=\"Sport\",Beta Sport\n${server.url("/b.wav")}\n" +
        "#EXTINF:-1 group-title=\"News\",Gamma\nrtmp://example.invalid/live\n").toByteArray()

    private fun channels() = Robolectric.buildActivity(ChannelsActivity::class.java, Intent()).setup().get()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun rows(a: ChannelsActivity): List<String> {
        val l = TvTestKit.find(a.window.decorView, ListView::class.java)!!
        return (0 until l.adapter.count).map { l.adapter.getItem(it) as String }
    }
    private fun enter(text: String) {
        TvTestKit.find(dialog().window!!.decorView, EditText::class.java)!!.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TvTestKit.idle()
    }

    private fun loaded(a: ChannelsActivity) = TvTestKit.waitFor { TvTestKit.texts(a.window.decorView).any { it.startsWith("3 of 3 channels") } }

    @Test fun aPlaylistFromALinkIsLoadedFilteredAndPlayed() {
        server.files["/list.m3u"] = "audio/x-mpegurl" to m3u()
        server.moved["/short"] = "/list.m3u"
        val a = channels()
        TvTestKit.click(a.window.decorView, "Add playlist")
        enter(server.url("/short"))
        assertTrue(loaded(a))
        assertEquals(listOf("Alpha News   · News", "Beta Sport   · Sport", "Gamma   · News   (not playable in app)"), rows(a))

        TvTestKit.click(a.window.decorView, "Group: All")
        TvTestKit.click(a.window.decorView, "Group: News")
        assertEquals(listOf("Beta Sport   · Sport"), rows(a))
        TvTestKit.click(a.window.decorView, "Group: Sport")
        TvTestKit.click(a.window.decorView, "Search")
        enter("gam")
        assertEquals(listOf("Gamma   · News   (not playable in app)"), rows(a))
        TvTestKit.click(a.window.decorView, "Search")
        enter("")

        val list = TvTestKit.find(a.window.decorView, ListView::class.java)!!
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        dialog().listView.performItemClick(null, 0, 0)
        TvTestKit.click(a.window.decorView, "Favourites: off")
        assertEquals(listOf("★ Beta Sport   · Sport"), rows(a))

        list.performItemClick(null, 0, 0)
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(ChannelId.of(server.url("/b.wav")), play.getStringExtra("id"))

        // Refresh loads the saved link again.
        server.files["/list.m3u"] = "audio/x-mpegurl" to (String(m3u()) + "#EXTINF:-1,Delta\n${server.url("/d.wav")}\n").toByteArray()
        TvTestKit.click(a.window.decorView, "Refresh")
        assertTrue(TvTestKit.waitFor { TvTestKit.texts(a.window.decorView).any { it.startsWith("1 of 4 channels") } })
    }

    @Test fun fetchKeepsItsRedirectSizeAndContentLimits() {
        val store = ChannelStore(RuntimeEnvironment.getApplication())
        server.moved["/loop"] = "/loop"
        assertEquals("Too many redirects", store.fetch(server.url("/loop")).message)
        server.files["/big.m3u"] = "text/plain" to ByteArray(ChannelStore.MAX_BYTES + 1) { 'a'.code.toByte() }
        assertEquals("Playlist is larger than 10 MB", store.fetch(server.url("/big.m3u")).message)
        server.files["/empty.m3u"] = "text/plain" to "#EXTM3U\nnot a link\n".toByteArray()
        assertEquals("No channels found in that link (1 lines skipped)", store.fetch(server.url("/empty.m3u")).message)
        assertEquals("The server answered 404", store.fetch(server.url("/none")).message)
        assertEquals("Playlist link must start with http:// or https://", store.fetch("ftp://x/y").message)
        // A failed fetch leaves no playlist behind.
        assertEquals(null, store.sourceUrl())
    }

    @Test fun addChannelAndTheProControlsShowTheirGate() {
        val a = channels()
        TvTestKit.click(a.window.decorView, "Add channel")
        val fields = TvTestKit.find(dialog().window!!.decorView, android.widget.LinearLayout::class.java) { it.childCount == 3 && it.getChildAt(0) is EditText }!!
        (fields.getChildAt(0) as EditText).setText("Mine")
        (fields.getChildAt(1) as EditText).setText(server.url("/m.wav"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); TvTestKit.idle()
        assertEquals("Channel added", ShadowToast.getTextOfLatestToast())
        assertTrue(TvTestKit.waitFor { rows(a).firstOrNull()?.startsWith("Mine") == true })

        TvTestKit.click(a.window.decorView, "Controls")
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals("Channel PIN needs a verified Pro account (Account). Free channels keep working.", ShadowToast.getTextOfLatestToast())
        val list = TvTestKit.find(a.window.decorView, ListView::class.java)!!
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        dialog().listView.performItemClick(null, 2, 2)
        assertEquals("Hide needs a verified Pro account (Account). Free channels keep working.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, a.rules.isHidden(ChannelId.of(server.url("/m.wav"))))
    }
}
