package com.melsavo.os

import android.content.ComponentName
import android.content.Intent
import com.melsavo.os.TvTestKit.click
import com.melsavo.os.TvTestKit.texts
import com.melsavo.os.TvTestKit.waitFor
import com.melsavo.os.stubs.CloudStandIn
import com.melsavo.os.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Sign-in runs against the cloud stand-in, whose licence side always refuses: Pro stays locked.
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("pro", 0)
    private val locked = "[locked] Customization   [locked] Folders   [locked] Profiles   [locked] App lock\n" +
        "bridge (provisional, not built yet)"

    @Before fun setUp() { Lang.set(ctx, Lang.EN); StandIns.up(); StandIns.reset() }

    private fun screen() = Robolectric.buildActivity(AccountActivity::class.java, Intent(ctx, AccountActivity::class.java)).setup().get()
    private fun shows(a: AccountActivity, long: Boolean = false, what: (List<String>) -> Boolean) =
        assertTrue(texts(a.window.decorView).toString(), waitFor(maxSteps = if (long) 2500 else 400) { what(texts(a.window.decorView)) })
    private fun signals() = shadowOf(ctx).broadcastIntents.filter {
        it.action == AccountSignal.ACTION && it.component == ComponentName(AccountSignal.IPTV_PKG, AccountSignal.RECEIVER) }

    /** Signed in through the program's own device-code calls: the stand-in approves at the second poll. */
    private fun signIn() {
        val store = ProStore(ctx)
        val code = store.beginPairing("TV").first
        assertFalse(store.pollOnce(code)); assertTrue(store.pollOnce(code))
    }

    @Test fun accountShowsNotSignedInWithEveryFeatureLockedAtFirst() {
        val shown = texts(screen().window.decorView)
        assertTrue(shown.contains("Not signed in"))
        assertTrue(shown.contains(locked))
    }

    @Test fun linkThisTvShowsTheCodeThenEndsSignedInWithTheAccount() {
        val a = screen()
        click(a.window.decorView, "Link this TV")
        shows(a) { s -> s.any { it.matches(Regex("\\d{3} \\d{3}")) } }
        assertTrue(TvTestKit.find(a.window.decorView, QrView::class.java) { it.visibility == android.view.View.VISIBLE } != null)
        shows(a, long = true) { it.contains("Signed in, no verified entitlement yet\nLinked account: viewer@cloud.example") }
        assertTrue(prefs.contains("access") && prefs.contains("refresh"))
        assertEquals(1, signals().size)
        assertTrue(texts(a.window.decorView).contains(locked))
    }

    @Test fun aCodeTheServerNoLongerHoldsShowsItsExpiry() {
        val a = screen()
        click(a.window.decorView, "Link this TV")
        shows(a) { s -> s.any { it.matches(Regex("\\d{3} \\d{3}")) } }
        CloudStandIn.reset()   // the stand-in forgets the code, as when its time runs out
        shows(a, long = true) { it.contains("Code expired. Try again.") }
        assertFalse(ProStore(ctx).signedIn)
    }

    @Test fun checkNowRefreshesTheTokensYetNoEntitlementVerifies() {
        signIn()
        prefs.edit().putLong("accessExp", 0L).commit()   // the access token has run out
        val old = prefs.getString("refresh", null)
        val a = screen()
        click(a.window.decorView, "Check now")
        shows(a) { it.contains("Signed in, no verified entitlement yet\nLinked account: viewer@cloud.example  (check did not succeed)") }
        assertNotEquals(old, prefs.getString("refresh", null))
        assertTrue(CloudStandIn.accountOf(prefs.getString("access", null)) == "viewer@cloud.example")
        val store = ProStore(ctx)
        assertTrue(store.signedIn && ProFeature.values().none { store.has(it) })
    }

    @Test fun homesResumeSyncsInTheBackgroundAndProStaysLocked() {
        signIn()
        prefs.edit().putLong("accessExp", 0L).commit()
        val old = prefs.getString("refresh", null)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // A refused entitlement schedules the next try.
        assertTrue(waitFor(maxSteps = 1000) { prefs.getLong("nextTry", 0L) > 0L })
        assertNotEquals(old, prefs.getString("refresh", null))
        val store = ProStore(ctx)
        assertEquals("Signed in, no verified entitlement yet", store.status())
        assertTrue(ProFeature.values().none { store.has(it) })
    }

    @Test fun signOutClearsTheAccountHereAndSignalsTheIptvApp() {
        signIn()
        shadowOf(ctx).clearBroadcastIntents()
        val a = screen()
        click(a.window.decorView, "Sign out on this TV")
        assertTrue(texts(a.window.decorView).contains("Not signed in"))
        for (k in listOf("acct", "access", "refresh", "ent", "synced")) assertNull(k, prefs.all[k])
        assertEquals(1, signals().size)
    }
}
