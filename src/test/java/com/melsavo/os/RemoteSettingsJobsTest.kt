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

    @After fun stop() { ControlService.server?.stop(); ControlService.server = null }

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
}
