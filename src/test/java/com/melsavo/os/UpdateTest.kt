package com.melsavo.os

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import com.melsavo.os.TvTestKit.click
import com.melsavo.os.TvTestKit.texts
import com.melsavo.os.TvTestKit.waitFor
import com.melsavo.os.stubs.StandIns
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The updates stand-in lists the launcher at versionCode 2; this install is 1 (the manifest's).
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(ctx.packageManager)

    @Before fun setUp() { Lang.set(ctx, Lang.EN); StandIns.up(); Updater.last = null }

    private fun offered() = (Updater.check(ctx) as Updater.Check.Available).info
    private fun screen() = Robolectric.buildActivity(UpdateActivity::class.java, Intent(ctx, UpdateActivity::class.java)).setup().get()
    private fun shows(a: UpdateActivity, what: (List<String>) -> Boolean) =
        assertTrue(texts(a.window.decorView).toString(), waitFor(maxSteps = 1000) { what(texts(a.window.decorView)) })

    private fun list(code: String = "7", size: String = "10", sha: String = "cd".repeat(32),
                     url: String = "https://updates.example/downloads/launcher-7.apk") =
        """{"apps":[{"slug":"launcher","status":"available","version":"2.0","versionCode":$code,"size":$size,"sha256":"$sha","url":"$url"}]}"""

    @Test fun aHigherCodeIsOfferedAndInstallsThroughASessionReportedToTheScreen() {
        val info = offered()
        pm.setCanRequestPackageInstalls(true)
        // What Android's archive parser reads from the staged file: this package at the offered
        // code, signed by this install's signer.
        pm.getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature("0a0b"))
        pm.setPackageArchiveInfo(Updater.cacheFile(ctx, info).path, PackageInfo().apply {
            packageName = ctx.packageName; longVersionCode = info.code; signatures = arrayOf(Signature("0a0b")) })
        val a = screen()
        click(a.window.decorView, "Check for update")
        shows(a) { it.contains("Update available: ${info.version}\n${info.notes}") }
        click(a.window.decorView, "Install update")
        assertTrue(waitFor(maxSteps = 1000) { Updater.last != null })
        val pi = a.packageManager.packageInstaller
        val s = pi.allSessions.single()
        assertEquals(ctx.packageName, s.appPackageName)
        assertEquals(info.sha256, Updater.sha256Hex(Updater.cacheFile(ctx, info)))
        // The installer's answer, through the session's own PendingIntent.
        PendingIntent.getBroadcast(ctx, s.sessionId, Intent(ctx, UpdateReceiver::class.java).setAction(Updater.ACTION),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shows(a) { it.contains("Update installed") }
    }

    @Test fun anEqualCodeIsUpToDate() {
        pm.getInternalMutablePackageInfo(ctx.packageName).longVersionCode = offered().code
        val a = screen()
        click(a.window.decorView, "Check for update")
        shows(a) { it.contains("You have the latest version") }
    }

    @Test fun theServedPlaceholderArchiveIsRefusedAndAWrongSizeOrHashRemovesTheFile() {
        val info = offered()
        pm.setCanRequestPackageInstalls(true)
        val a = screen()
        click(a.window.decorView, "Check for update")
        shows(a) { it.contains("Update available: ${info.version}\n${info.notes}") }
        click(a.window.decorView, "Install update")
        shows(a) { it.contains("Install failed: UNREADABLE") }
        assertTrue(a.packageManager.packageInstaller.allSessions.isEmpty())
        for ((bad, why) in listOf(info.copy(sha256 = "00".repeat(32)) to "HASH", info.copy(size = info.size - 1) to "SIZE",
                info.copy(size = info.size + 1) to "SIZE")) {
            val e = try { Updater.download(ctx, bad) {}; null } catch (x: IOException) { x.message }
            assertEquals(why, e)
            assertFalse(Updater.cacheFile(ctx, bad).exists())
        }
    }

    @Test fun archiveMustBeThisPackageAtTheOfferedCodeWithThisInstallsSigners() {
        val info = offered()
        pm.getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature("0a0b"))
        val f = Updater.cacheFile(ctx, info).apply { parentFile!!.mkdirs(); writeText("x") }
        fun verify(pkg: String, code: Long, vararg sig: String): String? {
            pm.setPackageArchiveInfo(f.path, PackageInfo().apply {
                packageName = pkg; longVersionCode = code; signatures = sig.map { Signature(it) }.toTypedArray() })
            return Updater.verifyArchive(ctx, f, info)
        }
        assertEquals("PACKAGE", verify("com.melsavo.iptv", info.code, "0a0b"))
        assertEquals("CODE", verify(ctx.packageName, info.code + 1, "0a0b"))
        assertEquals("SIGNER", verify(ctx.packageName, info.code, "0a0b", "0c0d"))
        assertNull(verify(ctx.packageName, info.code, "0a0b"))
    }

    @Test fun updateListEntriesAreRefusedUnlessEveryFieldIsSound() {
        assertEquals(7L, Updater.parse(list())!!.code)
        assertNull(Updater.parse("{\"apps\":"))
        for (bad in listOf(list(code = "\"7\""), list(code = "7.5"), list(code = "0"), list(size = "${Updater.MAX_APK_BYTES + 1}"),
                list(sha = "zz".repeat(32)), list(sha = "cd"))) assertNull(bad, Updater.parse(bad))
        for (u in listOf("http://updates.example/downloads/a.apk", "https://evil.example/downloads/a.apk",
                "https://updates.example:443/downloads/a.apk", "https://u@updates.example/downloads/a.apk",
                "https://updates.example/downloads/a.apk?x=1", "https://updates.example/downloads/../a.apk",
                "https://updates.example/downloads/%2e.apk", "https://updates.example/api/a.apk",
                "https://updates.example/downloads/a.zip")) assertNull(u, Updater.parse(list(url = u)))
    }
}
