package com.melsavo.os

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.view.View
import android.widget.Button
import com.melsavo.os.TvTestKit.find
import com.melsavo.os.TvTestKit.texts
import com.melsavo.os.TvTestKit.waitFor
import com.melsavo.os.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val sha = "ab".repeat(32)

    private fun entry(slug: String, code: Int, status: String = "available", host: String = "updates.example") =
        """{"slug":"$slug","status":"$status","version":"1.$code","versionCode":$code,"size":10,"sha256":"${sha.uppercase()}",""" +
            """"url":"https://$host/downloads/$slug-$code.apk","tagline":"$slug tag","notes":"n"}"""

    private val list = """{"apps":[${entry("launcher", 9)},${entry("iptv", 3, "soon")},${entry("iptv", 4)},""" +
        """${entry("radio", 2, host = "evil.example")},${entry("radio", 5)},${entry("cleaner", 0)},${entry("other", 1)}]}"""

    private fun installed(pkg: String, code: Long) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; longVersionCode = code; versionName = "1.$code"
        applicationInfo = ApplicationInfo().apply { packageName = pkg } })

    private fun launchable(pkg: String, code: Long) {
        installed(pkg, code)
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"
                applicationInfo = ApplicationInfo().apply { packageName = pkg } } })
    }

    // The updates stand-in lists the launcher at code 2 (this install is 1), iptv 23, radio 14 and cleaner 10.
    @Test fun galleryOffersEachAppByItsStateThenInstallsAndOpens() {
        StandIns.up(); Lang.set(ctx, Lang.EN); Gallery.last = null
        val pm = shadowOf(ctx.packageManager)
        pm.setCanRequestPackageInstalls(true)
        launchable("com.melsavo.radio", 12); launchable("com.melsavo.cleaner", 10)
        val a = Robolectric.buildActivity(GalleryActivity::class.java, Intent(ctx, GalleryActivity::class.java)).setup().get()
        val root = a.window.decorView
        fun card(slug: String) = root.findViewWithTag<View>("gallery:$slug")
        fun buttons(slug: String) = texts(card(slug)).takeLast(if (slug == "cleaner") 2 else 1)
        assertTrue(waitFor(maxSteps = 1000) { card("iptv") != null && texts(card("iptv")).contains("Install") })
        assertEquals(listOf("Update"), buttons("launcher"))
        assertEquals(listOf("Install"), buttons("iptv"))
        assertEquals(listOf("Update"), buttons("radio"))
        assertEquals(listOf("Open", "Repair"), buttons("cleaner"))
        // What Android's archive parser reads from the staged file: the app at the listed code, signed
        // with the launcher's key.
        pm.getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature("0a0b"))
        pm.setPackageArchiveInfo(File(ctx.cacheDir, "gallery/iptv-23.apk").path, PackageInfo().apply {
            packageName = "com.melsavo.iptv"; longVersionCode = 23; signatures = arrayOf(Signature("0a0b")) })
        find(card("iptv"), Button::class.java) { it.text == "Install" }!!.performClick()
        assertTrue(waitFor(maxSteps = 1000) { Gallery.last != null })
        val s = a.packageManager.packageInstaller.allSessions.single()
        assertEquals("com.melsavo.iptv", s.appPackageName)
        // Android installs it and answers through the session's PendingIntent.
        launchable("com.melsavo.iptv", 23)
        PendingIntent.getBroadcast(ctx, s.sessionId, Intent(ctx, GalleryReceiver::class.java).setAction(Gallery.ACTION),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(waitFor(maxSteps = 1000) { card("iptv") != null && texts(card("iptv")).contains("Open") })
        find(card("cleaner"), Button::class.java) { it.text == "Open" }!!.performClick()
        assertEquals("com.melsavo.cleaner", shadowOf(a).nextStartedActivity.component!!.packageName)
        find(card("launcher"), Button::class.java) { it.text == "Update" }!!.performClick()
        assertEquals(UpdateActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun parseKeepsEachAllowedAppsFirstAvailableEntryThatUpdaterAccepts() {
        // iptv: the "soon" entry is passed over. radio: its first available entry has a URL off the
        // allow-list, so radio is refused although a later one would pass. cleaner: code 0. other:
        // not an allowed app.
        val got = Gallery.parse(list)!!
        assertEquals(listOf("iptv"), got.map { it.app.slug })
        val e = got[0]
        assertSame(Gallery.ALLOWED[0], e.app)
        assertEquals(4L, e.code); assertEquals(sha, e.info.sha256); assertEquals("iptv tag", e.tagline)
        assertNull(Gallery.parse("{}")); assertNull(Gallery.parse("<html>"))
        assertEquals(emptyList<Gallery.Entry>(), Gallery.parse("""{"apps":[]}"""))
    }

    @Test fun stateAndRepairFollowTheInstalledCode() {
        val e = Gallery.parse(list)!!.single()
        val iptv = e.app
        assertTrue(Gallery.stateOf(iptv, e, -1) is Gallery.State.Install)
        assertSame(Gallery.State.Hidden, Gallery.stateOf(iptv, null, -1))
        assertSame(Gallery.State.Hidden, Gallery.stateOf(Gallery.ALLOWED[1], e, -1))
        assertTrue(Gallery.stateOf(iptv, e, 3) is Gallery.State.Update)
        for (have in listOf(4L, 5L)) assertSame(Gallery.State.Installed, Gallery.stateOf(iptv, e, have))
        assertSame(Gallery.State.Installed, Gallery.stateOf(iptv, null, 2))
        assertTrue(Gallery.canRepair(e, 4))
        for (have in listOf(3L, 5L, -1L)) assertFalse(Gallery.canRepair(e, have))
        assertFalse(Gallery.canRepair(null, 4))
        installed(iptv.pkg, 3)
        assertEquals(3L, Gallery.installedOf(ctx, iptv.pkg)); assertEquals("1.3", Gallery.installedName(ctx, iptv.pkg))
        assertEquals(-1L, Gallery.installedOf(ctx, "com.melsavo.radio")); assertEquals("", Gallery.installedName(ctx, "com.melsavo.radio"))
    }

    @Test fun archiveMustBeTheAppAtTheOfferedCodeSignedWithTheLaunchersKey() {
        val pm = shadowOf(ctx.packageManager)
        pm.getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature("0a0b"))
        val e = Gallery.parse(list)!!.single()
        val f = File(ctx.cacheDir, "a.apk").apply { writeText("not an archive") }
        fun verify(pkg: String, code: Long, sig: String?, repair: Boolean = false): String? {
            pm.setPackageArchiveInfo(f.path, PackageInfo().apply {
                packageName = pkg; longVersionCode = code; signatures = sig?.let { arrayOf(Signature(it)) } })
            return Gallery.verifyArchive(ctx, f, e, repair)
        }
        assertEquals("UNREADABLE", Gallery.verifyArchive(ctx, File(ctx.cacheDir, "b.apk").apply { writeText("x") }, e, false))
        assertEquals("PACKAGE", verify("com.melsavo.radio", 4, "0a0b"))
        assertEquals("CODE", verify(e.app.pkg, 5, "0a0b"))
        assertEquals("SIGNER", verify(e.app.pkg, 4, "0c0d"))
        assertEquals("UNSIGNED", verify(e.app.pkg, 4, null))
        assertNull(verify(e.app.pkg, 4, "0a0b"))
        assertEquals("NOTSAME", verify(e.app.pkg, 4, "0a0b", repair = true))
        installed(e.app.pkg, 4)
        assertNull(verify(e.app.pkg, 4, "0a0b", repair = true))
        installed(e.app.pkg, 6)
        assertEquals("DOWNGRADE", verify(e.app.pkg, 4, "0a0b"))
    }
}
