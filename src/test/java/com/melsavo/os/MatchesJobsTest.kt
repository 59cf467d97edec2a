package com.melsavo.os

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MatchesJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun fresh() { MatchesWire.resetRateForTest(); MatchesFeed.resetForTest() }

    /** Sends what the IPTV app sends: an ordered broadcast under IPTV_CONTROL; gives the result code and json. */
    private fun ask(i: Intent): Pair<Int, JSONObject?> {
        var out: Pair<Int, JSONObject?>? = null
        app.sendOrderedBroadcast(i.setPackage(app.packageName), MatchesWire.PERMISSION, object : BroadcastReceiver() {
            override fun onReceive(c: Context, r: Intent) { out = resultCode to getResultExtras(false)?.getString("json")?.let { JSONObject(it) } }
        }, null, 0, null, null)
        for (n in 0..400) { shadowOf(Looper.getMainLooper()).idle(); out?.let { return it }; Thread.sleep(25) }
        throw AssertionError("no answer")
    }
    private fun get() = ask(Intent(MatchesWire.ACTION_GET))
    private fun feed(kind: String?, comp: String? = null) = ask(Intent(MatchesFeed.ACTION_GET).putExtra("kind", kind).putExtra("comp", comp))

    // ---- MATCHES_GET / MATCHES_FEED_GET: what they refuse ----

    @Test fun matchesGetRefusesAnotherAccountsChoiceAndTooQuickARepeat() {
        val choice = JSONObject().put("comps", JSONArray().put(JSONObject().put("code", "PL").put("name", "Premier League")))
            .put("teams", JSONArray())
        // The cache holds another account's choice; this TV is linked to none.
        MatchesCache(app).putServer(choice, 3, System.currentTimeMillis(), "other@example.com")
        val (code, json) = get()
        assertEquals(1, code)
        assertEquals("unavailable", json!!.getString("state"))
        assertEquals("account", json.getString("reason"))
        assertEquals("rate limited", get().second!!.getString("reason"))
    }

    @Test fun matchesFeedRefusesABadRequestAndAnUnlinkedTv() {
        for (bad in listOf(feed("matches"), feed("matches", "pl"), feed("everything"), feed(null))) {
            assertEquals(1, bad.first)
            assertEquals("bad request", bad.second!!.getString("reason"))
        }
        val unlinked = feed("competitions").second!!
        assertEquals(listOf("unavailable", "not linked"), listOf(unlinked.getString("status"), unlinked.getString("reason")))
    }
}
