package com.melsavo.os

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melsavo.os.stubs.StandIns
import com.melsavo.os.stubs.StubTvInputs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home screen's jobs, reached the way a user reaches them: tap, long press, pick. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ctl: ActivityController<HomeActivity>

    @Before fun english() { Lang.set(app, Lang.EN); Intro.played = true }
    @After fun unlock() { AppGuard.lockedForTest = null }

    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun home(): HomeActivity { ctl = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle(); return ctl.get() }
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun Activity.all() = views(window.decorView)
    private fun Activity.has(d: String) = all().any { it.contentDescription?.toString() == d }
    private fun Activity.view(d: String) = all().first { it.contentDescription?.toString() == d }
    private fun Activity.tap(d: String) { view(d).performClick(); idle() }
    private fun Activity.hold(d: String) { view(d).performLongClick(); idle() }
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity
    private fun Activity.opened() = next()!!.component!!.className
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun items() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun choose(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Runs the main looper while other threads (fetches) work, until [done] or about 20 s. */
    private fun waitFor(done: () -> Boolean): Boolean {
        repeat(400) { if (done()) return true; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        return done()
    }

    /** An app in the package manager: a launcher entry plus the given filters. */
    private fun install(pkg: String, label: String, vararg filters: IntentFilter) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val cn = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(cn).apply { nonLocalizedLabel = label; applicationInfo = ai }
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        filters.forEach { pm.addIntentFilterForActivity(cn, it) }
    }
    private fun viewFilter(scheme: String? = null, type: String? = null) = IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE)
        scheme?.let { addDataScheme(it) }; type?.let { addDataType(it) } }

    @Test fun homeShowsTheClockInTheFormatChosenInSettingsAndFollowsTheNetwork() {
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.tap(tr("Time and language")); s.tap(tr("Clock format"))
        assertEquals(UiPrefs.H24, UiPrefs.clockMode(app))
        val a = home()
        val clock = a.all().filterIsInstance<ClockText>().first()
        assertTrue(clock.text.toString(), clock.text.matches(Regex("\\d\\d:\\d\\d")))
        listOf("Your apps", "Profile", "DLNA", "More apps", "HDMI", "New folder").forEach { assertTrue(it, a.has(it)) }
        assertTrue(a.has("No internet"))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        idle(5)
        assertTrue(a.has("Ethernet"))
        UiPrefs.setClockMode(app, UiPrefs.H12); ctl.pause().resume(); idle()
        assertTrue(clock.text.toString(), clock.text.matches(Regex("\\d\\d:\\d\\d (AM|PM)")))
    }

    @Test fun navPillsOpenTheirScreensAndLanguageSwitchesArabicOnAndOff() {
        val a = home()
        for ((pill, screen) in listOf("Your apps" to AppsActivity::class.java, "Settings" to SettingsActivity::class.java,
                "No internet" to ConnectionActivity::class.java, "Connect" to PhoneWallpaperActivity::class.java)) {
            a.tap(pill); assertEquals(screen.name, a.opened()) }
        a.tap("Language"); choose(0)
        assertTrue(Lang.ar)
        ctl.recreate(); idle()
        val arabic = ctl.get().view(Ar.strings.getValue("Your apps"))
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.layoutDirection)
        ctl.get().tap(Ar.strings.getValue("Language")); choose(1)
        ctl.recreate(); idle()
        assertFalse(Lang.ar)
        assertEquals(View.LAYOUT_DIRECTION_LTR, ctl.get().view("Your apps").layoutDirection)
    }

    @Test fun railOpensProfileThemesDlnaTheStoreAndABrowserBehindItsLock() {
        val a = home()
        a.tap("Profile"); assertEquals(AccountActivity::class.java.name, a.opened())
        a.tap("Themes"); assertEquals(StudioActivity::class.java.name, a.opened())
        a.tap("DLNA"); assertEquals(DlnaActivity::class.java.name, a.opened())
        a.tap("Store"); assertEquals("Google Play is not installed on this TV", toast())
        a.tap("Internet"); assertEquals("No browser installed on this TV", toast())
        install(TvActions.PLAY_STORE, "Play Store"); install("org.example.web", "Web", viewFilter("https"))
        a.tap("Store"); assertEquals(TvActions.PLAY_STORE, a.next()!!.component!!.packageName)
        a.tap("Internet"); assertEquals("https", a.next()!!.data!!.scheme)
        AppGuard.lockedForTest = { it == "org.example.web" }
        a.tap("Internet")
        assertNull(a.next()); assertEquals("PIN for Web", title())
    }

    @Test fun slotAppIsPickedKeptAcrossRestartsReplacedAndRemoved() {
        install("org.example.alpha", "Alpha"); install("org.example.beta", "Beta")
        home().tap("Add app")
        assertEquals(listOf("Alpha", "Beta"), items()); choose(0)
        assertTrue(ctl.get().has("Alpha"))
        val a = home()
        a.hold("Alpha"); choose(0); assertEquals(listOf("Beta"), items()); choose(0)
        ctl.get().hold("Beta"); choose(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(ctl.get().has("Add app")); assertNull(ShortcutStore(app).card(0))
    }

    @Test fun cardsOpenGalleryPrayerAndMediaAndARoleCardTakesAnotherApp() {
        install("org.example.alpha", "Alpha")
        var a = home()
        assertFalse(a.has("Media player"))
        a.tap("IPTV"); assertEquals(ChannelsActivity::class.java.name, a.opened())
        a.tap("More apps"); assertEquals(GalleryActivity::class.java.name, a.opened())
        a.tap("Prayer times"); assertEquals(PrayerActivity::class.java.name, a.opened())
        a.hold("IPTV"); assertEquals(listOf("Replace app"), items()); choose(0); choose(0)
        a = ctl.get(); a.tap("Alpha"); assertEquals("org.example.alpha", a.next()!!.component!!.packageName)
        a.hold("Alpha"); assertEquals(listOf("Replace app", "Restore default"), items()); choose(1)
        assertTrue(ctl.get().has("IPTV"))
        install(MediaPlayers.DEFAULT_PKG, "VLC", viewFilter(type = "video/*"))
        a = home(); a.tap("Media player")
        assertEquals(MediaPlayers.DEFAULT_PKG, a.next()!!.component!!.packageName)
    }

    @Test fun dockOpensInputsCleanerAndFoldersAndKeepsShortcuts() {
        install("com.example.spotify", "Music"); install("org.example.alpha", "Alpha"); install(Secondary.CLEANER, "Cleaner")
        val a = home()
        a.tap("HDMI"); assertEquals(InputsActivity::class.java.name, a.opened())
        a.tap("Clean now"); assertEquals(ComponentName(Secondary.CLEANER, Secondary.CLEAN_NOW), a.next()!!.component)
        a.tap("New folder"); assertEquals(FoldersActivity::class.java.name, a.opened())
        assertTrue(a.has("Music"))
        a.tap("Add shortcut"); assertEquals(listOf("Alpha", "Cleaner"), items()); choose(0)
        a.hold("Music"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("org.example.alpha"), ShortcutStore(app).list())
        val b = home()
        assertTrue(b.has("Alpha")); assertFalse(b.has("Music"))
    }

    @Test fun dockFallsBackToTheInputsListWhenItsScreenCannotStartAndToastsAMissingCleaner() {
        StubTvInputs.install()
        shadowOf(app.packageManager).removeActivity(ComponentName(app, InputsActivity::class.java))
        shadowOf(app).checkActivities(true)
        val a = home()
        a.tap("HDMI"); assertEquals("No inputs reported by this device", toast())
        a.tap("Clean now"); assertEquals(Secondary.notInstalledMessage("Cleaner"), toast())
        StubTvInputs.add("hdmi1", "HDMI 1", TvInputInfo.TYPE_HDMI, TvInputManager.INPUT_STATE_CONNECTED)
        a.tap("HDMI"); assertEquals("Inputs", title()); assertEquals(listOf("HDMI 1"), items()); choose(0)
        assertEquals(InputViewActivity::class.java.name, a.opened())
    }

    @Test fun prayerStripCountsDownToTheNextPrayerAndOpensThePrayerScreen() {
        PlaceFinder.saveManual(app, Place("Cairo", "Egypt", 30.04, 31.24, "manual", "EG"))
        AdhanScheduler.setEnabled(app, true)
        val a = home()
        val strip = a.all().filterIsInstance<PrayerStrip>().first()
        val name = AdhanScheduler.nextName(app)!!
        assertTrue(strip.contentDescription.toString(), strip.contentDescription.startsWith("Next prayer $name "))
        val count = { a.all().filterIsInstance<TextView>().filter { it.parent.parent === strip }.last().text.toString() }
        val before = count(); Thread.sleep(1100); idle(1)
        assertTrue(before + " " + count(), count() < before)
        strip.performClick(); assertEquals(PrayerActivity::class.java.name, a.opened())
    }

    @Test fun withoutACityWeatherAndPrayerOpenTheCityPicker() {
        val a = home()
        val weather = a.view("Weather") as TextView
        assertEquals("Weather\nChoose city", weather.text.toString())
        weather.performClick(); assertEquals(CityActivity::class.java.name, a.opened())
        a.tap("Choose a city to set prayer times."); assertEquals(CityActivity::class.java.name, a.opened())
    }

    @Test fun matchesCardAsksToChooseTeamsThenShowsTheNextFixtureAndUnverifiedAlertsStayHidden() {
        StandIns.up(); StandIns.reset(); MatchesFeed.resetForTest()
        val store = ProStore(app)
        val code = store.beginPairing("TV").first
        assertTrue(waitFor { store.pollOnce(code) })
        val a = home()
        val card = a.all().filterIsInstance<MatchesView>().first()
        assertTrue(card.contentDescription.toString(), waitFor { card.contentDescription == "Choose favourite teams" })
        card.performClick(); assertEquals(MatchesPickerActivity::class.java.name, a.opened())
        // The teams are chosen on the account (the picker or the phone); Home's account sync brings them down.
        CloudApi().postSettings(store.matchesAccess()!!, JSONObject().put("patch", JSONObject().put("matches",
            JSONObject("""{"comps":[{"code":"PL","name":"Premier League"}],"teams":[]}"""))))
        assertTrue(store.refreshMatches())
        ctl.pause().resume()
        val next = (MatchesFixtures.source(app) as MatchesFixtures.Result.Ok).upcoming.first()
        assertTrue(card.contentDescription.toString(), waitFor { card.contentDescription.startsWith("Next match: ${next.home} - ${next.away}, ") })
        assertEquals(View.GONE, a.all().filterIsInstance<TickerView>().first().visibility)
        assertTrue(AlertsFeed.shared.active().isEmpty())
    }

    @Test fun introPlaysOncePerProcessThenFocusReturnsToHome() {
        Intro.played = false
        val a = home()
        assertTrue(Intro.showing)
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        idle(7)
        assertFalse(Intro.showing); assertFalse(a.has("Powered By Nova Labs"))
        assertSame(a.view("IPTV"), a.window.decorView.findFocus())
        assertFalse(home().has("Powered By Nova Labs"))
    }
}
