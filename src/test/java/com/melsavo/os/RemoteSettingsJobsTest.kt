package com.melsavo.os

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.melsavo.os.stubs.AndroidKeyStoreStandIn
import com.melsavo.os.stubs.RelayStandIn
import com.melsavo.os.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Remote settings and the LAN advertisement that ControlService keeps. */
@RunWith(RobolectricTestRunner::class)
class RemoteSettingsJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val nsd get() = shadowOf(app.getSystemService(NsdManager::class.java))
    private fun advertised(name: String) =
        nsd.getRegistrationListener(NsdServiceInfo().apply { serviceName = name; serviceType = ControlService.SERVICE_TYPE })
            ?.let { nsd.getRegisteredServiceInfo(it) }

    @Before fun english() { Lang.set(app, Lang.EN) }

    /** The server runs on a free port, so the service's start keeps it and only advertises it. */
    private fun startService() = Robolectric.buildService(ControlService::class.java).also {
        ControlService.server = ControlServer(app, 0, PairStore(app), AndroidSink(app)).apply { start(5000, false) }
        it.create().startCommand(0, 1)
    }

    @After fun stop() { ControlService.server?.stop(); ControlService.server = null; RelayRunner.stop() }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    private fun button(a: RemoteSettingsActivity, start: String) =
        all(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(start) }

    @Test fun remoteSettingsRenamesTheTvAndTogglesItsAdvertisement() {
        val svc = startService()
        assertEquals("", DiscoveryPrefs(app).tvName)
        assertTrue(DiscoveryPrefs(app).advertise)
        assertNull("an empty name is not advertised", advertised(""))
        val a = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup().get()
        button(a, "TV name:").performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        all(d.window!!.decorView).filterIsInstance<EditText>().first().setText("Living room")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Living room", DiscoveryPrefs(app).tvName)
        assertTrue(button(a, "TV name:").text.contains("Living room"))
        assertEquals(ControlService.server!!.listeningPort, advertised("Living room")!!.port)

        button(a, "Show this TV on the network: on").performClick()
        assertFalse(DiscoveryPrefs(app).advertise)
        assertNull(advertised("Living room"))
        button(a, "Show this TV on the network: off").performClick()
        assertNotNull(advertised("Living room"))
        svc.destroy()
        assertNull("withdrawn when the service stops", advertised("Living room"))
    }

    @Test fun remoteSettingsLocalSwitches() {
        val a = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup().get()
        val touch = button(a, "Allow touchpad from browser")
        assertFalse(touch.isEnabled)
        touch.callOnClick()
        assertFalse("refused while the browser remote is off", WebRemotePrefs(app).touchpad)
        WebRemote.setEnabled(app, true)
        val b = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup().get()
        button(b, "Allow touchpad from browser: off").performClick()
        assertTrue(WebRemotePrefs(app).touchpad)
        assertTrue(button(b, "Allow touchpad from browser: on").isEnabled)

        WallpaperReceiver.file(app).writeBytes(byteArrayOf(1, 2, 3))
        button(b, "Reset wallpaper to default").performClick()
        assertFalse(WallpaperReceiver.file(app).exists())
        assertEquals("Reset", ShadowToast.getTextOfLatestToast())
        button(b, "Optional: allow Home/Back").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(b).nextStartedActivity.action)
    }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { assertTrue(what, System.currentTimeMillis() < end); Thread.sleep(50) }
        // The screen renders once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
    private fun signIn() = ProStore(app).also { pro ->
        val (code, _) = pro.beginPairing("TV")
        while (!pro.pollOnce(code)) Thread.sleep(10)
    }
    private fun texts(a: RemoteSettingsActivity) =
        all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    @Test fun remoteSettingsLinksTheInternetRemoteWithACodeForTheSignedInAccount() {
        StandIns.up(); StandIns.reset(); AndroidKeyStoreStandIn.install()
        val a = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup().get()
        button(a, "Turn on internet remote").performClick()
        until("not signed in") { RelayState(app).lastError.isEmpty() && !RelayState(app).linking }
        assertTrue(texts(a).contains("Internet remote: sign in to your Infinity account first"))
        assertFalse(texts(a).contains("New code"))

        signIn()
        a.finish()
        val b = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup().get()
        button(b, "New code").performClick()
        until("link code") { RelayState(app).liveCode().isNotEmpty() }
        assertTrue(texts(b).contains(RemoteCard.grouped(RelayState(app).liveCode())))
        assertTrue(texts(b).contains("This TV's account: vi***@cl***.example"))
        until("linked and connected") { RelayState(app).status() == RelayStatus.CONNECTED }
        assertTrue(RelayStandIn.enabled("viewer@cloud.example"))
        assertTrue(texts(b).contains("Linked and connected"))

        button(b, "Turn off internet remote").performClick()
        until("switched off at the relay") { !RelayStandIn.enabled("viewer@cloud.example") }
        assertTrue(texts(b).contains("Internet remote: off (select to turn on)"))
        assertTrue(button(b, "Turn on internet remote").isShown)
    }

    private fun signedIn(): ProStore { StandIns.up(); StandIns.reset(); AndroidKeyStoreStandIn.install(); return signIn() }

    @Test fun aLinkedInternetRemoteReconnectsWhenTheProcessStarts() {
        val pro = signedIn()
        // Linked with a code earlier: the account's uid and this TV's id are kept, and the remote is on.
        RelayState(app).apply { uid = "u0123456789abcdef"; deviceId = pro.relayDeviceId(); enabled = true }
        (app as TvApp).onCreate()   // as the system does when the process starts
        until("connected with no tap") { RelayState(app).status() == RelayStatus.CONNECTED }
        assertEquals(1, RelayStandIn.connected())
    }

    @Test fun homesSyncEnrollsASignedInTvWithNoCodeUnlessTheRemoteWasSwitchedOff() {
        signedIn(); RelayAuto.resetForTest()
        RelayState(app).optOut = true
        val before = Thread.getAllStackTraces().keys
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        TvTestKit.joinThreadsSince(before)
        assertEquals("", RelayState(app).deviceId)
        assertFalse(RelayStandIn.enabled("viewer@cloud.example"))
        RelayState(app).optOut = false
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        until("enrolled") { RelayStandIn.enabled("viewer@cloud.example") && RelayState(app).deviceId.isNotEmpty() }
        assertEquals(ProStore(app).relayDeviceId(), RelayState(app).deviceId)
        until("connected with no tap") { RelayState(app).status() == RelayStatus.CONNECTED }
        assertEquals(1, RelayStandIn.connected())
    }
}
