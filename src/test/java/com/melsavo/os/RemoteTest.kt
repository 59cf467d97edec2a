package com.melsavo.os

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.melsavo.os.stubs.AndroidKeyStoreStandIn
import com.melsavo.os.stubs.IptvStandIn
import com.melsavo.os.stubs.RelayStandIn
import com.melsavo.os.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()

    // What a view tree shows and says: texts, and the labels of the cards and dock items.
    private fun texts(v: View): List<String> = listOfNotNull(v.contentDescription?.toString(), (v as? TextView)?.text?.toString()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())

    @Before fun english() { Lang.set(app, Lang.EN) }

    @Test fun homeStartsAsTheLauncherAndShowsItsRows() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(app, HomeActivity::class.java.name)
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val shown = texts(home.window.decorView)
        // Nav pills, rail, cards row and dock.
        for (t in listOf("Home", "Your apps", "Settings", "Connect", "Profile", "Themes", "IPTV", "Prayer times", "Clean now", "Add shortcut"))
            assertTrue("$t in $shown", t in shown)
        // The process tells RemoteBus which screen is in front.
        assertSame(home, RemoteBus.top?.get())
        assertTrue(RemoteBus.trail().contains("HomeActivity resumed"))
    }

    @Test fun webKeysReachOnlyScreensOpenToTheRemote() {
        val sink = AndroidSink(app)
        val about = Robolectric.buildActivity(AboutActivity::class.java, Intent()).setup()
        assertEquals("screen", RelayProto.whyOf(sink.webKey("down")))
        about.pause().stop()
        val apps = Robolectric.buildActivity(AppsActivity::class.java, Intent()).setup().windowFocusChanged(true).get()
        assertSame(apps, RemoteBus.top?.get())
        assertEquals("ok", sink.webKey("down"))
    }

    @Test fun theAccessibilityServicePressesHomeOverOtherApps() {
        val svc = Robolectric.setupService(InfinityAccessibilityService::class.java)
        assertTrue(svc.press("home"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
    }

    @Test fun theRelayKeyIsMadeOnceSignsAndIsGoneOnceDeleted() {
        AndroidKeyStoreStandIn.install()
        KeystoreSigner().delete()
        val pub = KeystoreSigner().publicKey()
        assertEquals(pub, KeystoreSigner().publicKey())
        val msg = RelayProto.signedText("u1", "d1", "n1").toByteArray()
        assertTrue(RelaySig.verifyDer(pub, msg, KeystoreSigner().signDer(msg)))
        assertEquals(65, RelaySig.rawPoint(pub).size)
        assertFalse(KeystoreSigner().hardwareBacked())
        KeystoreSigner().delete()
        assertNotEquals(pub, KeystoreSigner().publicKey())
    }

    @Test fun webFavouritesAndAppsGoThroughTheIptvAppAndAppLock() {
        val iptv = IptvStandIn(app).apply { install(app) }
        val sink = AndroidSink(app)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals("ok", sink.webFav("0a1b2c3d", 3))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("favslot", "0a1b2c3d", "3"), iptv.commands.single().let { listOf(it.getString("a"), it.getString("id"), it.getString("t")) })
        assertEquals("ok", sink.webApp("launcher"))
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        AppGuard.lockedForTest = { it == IptvBridge.PKG }
        try {
            assertEquals("locked: PIN required", sink.webApp("iptv"))
            assertEquals("locked: PIN required", sink.webFav("0a1b2c3d", 3))
            assertEquals("locked: PIN required", java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit<String> { IptvBridge.input(app, "key", "down", null, 0f, 0f) }.get())
        } finally { AppGuard.lockedForTest = null }
    }

    @Test fun theRelayClientSignsTheChallengeAndHandsKeysToTheSink() {
        AndroidKeyStoreStandIn.install()
        StandIns.up(); StandIns.reset()
        val state = RelayState(app).apply { enabled = true; uid = "u1"; deviceId = "d1" }
        val signed = mutableListOf<Pair<ByteArray, ByteArray>>()
        val key = KeystoreSigner()
        val signer = object : RelaySigner by key { override fun signDer(message: ByteArray) = key.signDer(message).also { signed += message to it } }
        val keys = mutableListOf<String>()
        val sink = object : CommandSink by AndroidSink(app) { override fun webKey(k: String) = "ok".also { keys += k } }
        val client = RelayClient(app, state, signer, CloudRelayNet(), { "token" }, { "d1" }, { sink })
        client.start()
        waitFor { RelayStandIn.connected() == 1 && state.connected }
        RelayStandIn.key("down")
        waitFor { keys == listOf("down") }
        waitFor { RelayStandIn.frames.any { JSONObject(it).optString("t") == "ack" } }
        val ack = JSONObject(RelayStandIn.frames.first { JSONObject(it).optString("t") == "ack" })
        assertTrue(ack.getBoolean("ok"))
        // The channel's nonce is the challenge that the TV signed with its relay key.
        val (msg, sig) = signed.last()
        assertEquals(RelayProto.signedText("u1", "d1", ack.getString("n")), String(msg))
        assertTrue(RelaySig.verifyDer(key.publicKey(), msg, sig))
        client.stop()
        waitFor { RelayStandIn.connected() == 0 }
        assertFalse(state.connected)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { assertTrue(System.currentTimeMillis() < end); shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
