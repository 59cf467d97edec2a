package com.melsavo.os

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melsavo.os.stubs.MatchesLocalStandIn
import com.melsavo.os.stubs.StandIns
import com.melsavo.os.stubs.installCompanion
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MatchesJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private val before = HashSet<Thread>()
    @Before fun fresh() { Lang.set(app, Lang.EN); MatchesWire.resetRateForTest(); MatchesFeed.resetForTest(); before += Thread.getAllStackTraces().keys }
    // Home's account sync runs on a thread of its own; one still running into the next test would
    // load fixtures with a stale token there and hold the feed's process-wide backoff against it.
    @After fun settle() = TvTestKit.joinThreadsSince(before)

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

    // ---- with an account linked through the sign-in stand-in ----

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(v: View, label: String) = views(v).filterIsInstance<Button>().first { it.text.toString().trim() == label }.performClick()
    private fun waitFor(what: String, ok: () -> Boolean) {
        for (n in 0..600) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(25) }
        throw AssertionError("waited for $what")
    }
    private fun link(): ProStore {
        StandIns.up(); StandIns.reset()
        val s = ProStore(app)
        val code = s.beginPairing("Living room").first
        s.pollOnce(code)
        assertTrue(s.pollOnce(code))
        return s
    }
    /** The same account signed in on another device, as its website or phone would be. */
    private fun otherDevice(): String {
        val api = CloudApi(); val code = api.start("phone-2", "Phone").getString("deviceCode")
        api.poll(code); return api.poll(code).getString("accessToken")
    }
    private fun choice(vararg comps: Pair<String, String>, team: Pair<String, String>? = null) = JSONObject()
        .put("comps", JSONArray().apply { comps.forEach { put(JSONObject().put("code", it.first).put("name", it.second)) } })
        .put("teams", JSONArray().apply { team?.let { put(JSONObject().put("id", it.first).put("name", it.second)) } })

    @Test fun feedRequestsWithLongKeysKeepTheirOwnCacheEntries() {
        val teams = (1..12).joinToString(",") { "fd:${100000 + it}" }
        var now = 1_000_000L
        val d = MatchesFeed.Deps({ "a@example.com" }, { "token" },
            { _, r -> JSONObject().put("matches", JSONArray()).put("source", "days ${r.days}") }, java.io.File(app.cacheDir, "feed"), { now })
        for (days in listOf(7, 14)) {
            now += 3_000
            val out = JSONObject(MatchesFeed.serve(d, MatchesFeed.parseReq("matches", null, days, teams)!!))
            assertEquals("days $days", JSONObject(out.getString("body")).getString("source"))
        }
    }

    @Test fun pickerSavesAdoptsAConflictAndHomeShowsTheNextFixture() {
        link()
        val a = Robolectric.buildActivity(MatchesPickerActivity::class.java).setup().get()
        val root = a.window.decorView
        waitFor("competitions") { texts(root).contains("Competitions") }
        tap(root, "Premier League")
        tap(root, "Choose teams"); tap(root, "Premier League")
        waitFor("teams") { texts(root).any { it.trim() == "Arsenal FC" } }
        tap(root, "Arsenal FC"); tap(root, "Back to competitions"); tap(root, "Back to competitions")
        tap(root, "Save")
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "Saved" }
        val snap = MatchesCache(app).snap()
        assertEquals(listOf("chosen", "1", "PL", "fd:57"), listOf(snap.state, snap.rev.toString(),
            snap.value!!.getJSONArray("comps").getJSONObject(0).getString("code"), snap.value!!.getJSONArray("teams").getJSONObject(0).getString("id")))

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val card = views(home.window.decorView).filterIsInstance<MatchesView>().first()
        waitFor("the card") { card.contentDescription?.startsWith("Next match: Tottenham Hotspur FC - Arsenal FC") == true }

        // Changed on another device: Reset here is sent against rev 1, meets the conflict and adopts rev 2.
        CloudApi().postSettings(otherDevice(), JSONObject().put("patch", JSONObject().put("matches", choice("SA" to "Serie A"))).put("baseRev", 1))
        tap(root, "Reset")
        waitFor("conflict") { ShadowToast.getTextOfLatestToast() == "Changed on another device. Showing the latest choice." }
        assertTrue(texts(root).contains("Chosen: 1 competitions, 0 teams"))
        assertTrue(texts(root).contains("\u2713  Serie A"))
    }

    @Test fun iptvAppGetsTheLinkedAccountsChoiceAndItsFixtures() {
        val store = link()
        CloudApi().postSettings(otherDevice(), JSONObject().put("patch", JSONObject().put("matches", choice("PL" to "Premier League", team = "fd:57" to "Arsenal FC"))))
        // Home's account sync caches the account's choice.
        assertTrue(store.refreshMatches())
        val (code, json) = get()
        assertEquals(1, code)
        assertEquals(listOf("ok", "1", "PL"), listOf(json!!.getString("state"), json.getInt("rev").toString(),
            json.getJSONObject("matches").getJSONArray("comps").getJSONObject(0).getString("code")))
        val feed = ask(Intent(MatchesFeed.ACTION_GET).putExtra("kind", "matches").putExtra("team", "fd:57").putExtra("days", 7)).second!!
        assertEquals(feed.toString(), "ok", feed.getString("status"))
        val rows = JSONObject(feed.getString("body")).getJSONArray("matches")
        assertTrue((0 until rows.length()).map { rows.getJSONObject(it) }.any {
            it.getJSONObject("home").getString("name") == "Tottenham Hotspur FC" && it.getJSONObject("away").getString("id") == "fd:57" })
    }

    @Test fun homeOffersTheIptvAppsChoiceAndPostsItOnceConfirmed() {
        link()
        installCompanion(app, "com.melsavo.iptv", "com.melsavo.iptv.MainActivity", MatchesLocalStandIn(listOf("PL", "SA")), MatchesLegacyPull.ACTION)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("the offer") { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("Import your old teams?") } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("imported") { ShadowToast.getTextOfLatestToast() == "Imported." }
        val server = CloudApi().settings(otherDevice())
        assertEquals(1, server.getJSONObject("revs").getInt("matches"))
        assertEquals(choice("PL" to "PL", "SA" to "SA").toString(), server.getJSONObject("settings").getJSONObject("matches").toString())
        assertEquals("chosen", MatchesCache(app).snap().state)
    }
}
