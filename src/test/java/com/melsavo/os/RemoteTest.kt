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
}
