package com.melsavo.os

import android.app.Activity
import android.content.pm.PackageInfo
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IptvRouteTest {
    @After fun unlock() { AppGuard.lockedForTest = null }

    private fun settings(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test fun withoutTheCompanionAppTheBuiltInChannelListOpens() {
        val a = settings()
        IptvRoute.launchWithPin(a)
        assertEquals(ChannelsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun theInstalledCompanionAppOpensAndItsLockAsksThePinFirst() {
        val a = settings()
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = IptvBridge.PKG })
        IptvRoute.launchWithPin(a)
        assertEquals(IptvBridge.ACTIVITY, shadowOf(a).nextStartedActivity.component!!.className)

        // Locked: nothing opens until the PIN verifies.
        AppLockStore(a).setPin("2468")
        AppGuard.lockedForTest = { it == IptvBridge.PKG }
        IptvRoute.launchWithPin(a)
        TvTestKit.idle()
        assertNull(shadowOf(a).nextStartedActivity)
        val dlg = PinPromptGate.dialog!!.get() as AlertDialog
        assertTrue(dlg.isShowing)
        for (k in listOf("2", "4", "6", "8", "OK"))
            TvTestKit.find(dlg.window!!.decorView, Button::class.java) { it.text == k }!!.performClick()
        assertEquals(IptvBridge.ACTIVITY, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
