package com.melsavo.os

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Apps grid, per-app menu, App lock, Folders, Profiles and Settings, with Pro locked. */
@RunWith(RobolectricTestRunner::class)
class AppsJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun english() { Lang.set(app, Lang.EN) }

    private fun install(pkg: String, label: String, cat: String = Intent.CATEGORY_LAUNCHER, system: Boolean = false) {
        val spm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; if (system) flags = ApplicationInfo.FLAG_SYSTEM }
        spm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val cn = ComponentName(pkg, "$pkg.Main")
        spm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = cn.className; nonLocalizedLabel = label; applicationInfo = ai; exported = true })
        spm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(cat) })
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)
    private fun texts(a: Activity) = all(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun byDesc(v: View, d: String) = all(v).first { it.contentDescription == d }
    private fun byText(v: View, t: String) = all(v).filterIsInstance<TextView>().first { it.text.toString() == t }
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity

    /** Opens the app's long-press menu and picks the row labelled [row]. */
    private fun menuPick(a: Activity, label: String, row: String) {
        byDesc(a.window.decorView, label).performLongClick()
        byText(ShadowDialog.getLatestDialog().window!!.decorView, row).performClick()
    }

    @Test fun appsGridListsTheVisibleAppsAndLaunchesOneThroughAppGuard() {
        install("com.example.tv", "Tv Box", Intent.CATEGORY_LEANBACK_LAUNCHER)
        install("com.example.beta", "Beta")
        // Marked locked with a PIN, but App lock is Pro: the app still opens without a PIN.
        AppLockStore(app).apply { setPin("1234"); toggle("com.example.beta") }
        val a = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        assertEquals("Apps  (2)", texts(a).first())
        assertEquals(listOf("Beta", "Tv Box"), texts(a).drop(1))
        byDesc(a.window.decorView, "Beta").performClick()
        assertEquals("com.example.beta", next(a).component!!.packageName)
        // The lock comes off only after its PIN.
        menuPick(a, "Beta", "Remove lock")
        assertTrue(AppLockStore(app).isLocked("com.example.beta"))
        for (k in listOf("1", "2", "3", "4", "OK")) byText(ShadowDialog.getLatestDialog().window!!.decorView, k).performClick()
        assertFalse(AppLockStore(app).isLocked("com.example.beta"))
    }

    @Test fun perAppMenuOffersProItemsWithTheirToastAndOpensInfoAndUninstall() {
        install("com.example.beta", "Beta")
        val a = Robolectric.buildActivity(AppsActivity::class.java).setup().get()
        byDesc(a.window.decorView, "Beta").performLongClick()
        assertEquals(listOf("Beta", "Open", "Lock with PIN  (Pro)", "Move to folder  (Pro)", "App info", "Uninstall"),
            all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() })
        byText(ShadowDialog.getLatestDialog().window!!.decorView, "Lock with PIN  (Pro)").performClick()
        assertEquals("Pro feature", ShadowToast.getTextOfLatestToast())
        assertFalse(AppLockStore(app).isLocked("com.example.beta"))
        menuPick(a, "Beta", "App info")
        next(a).let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); assertEquals("package:com.example.beta", it.dataString) }
        menuPick(a, "Beta", "Uninstall")
        next(a).let { assertEquals(Intent.ACTION_DELETE, it.action); assertEquals("package:com.example.beta", it.dataString) }
        menuPick(a, "Beta", "Open")
        assertEquals("com.example.beta", next(a).component!!.packageName)
    }

    @Test fun appMenuHidesLockFolderAndUninstallWhereTheyDoNotApply() {
        fun kinds(pkg: String, system: Boolean, locked: Boolean = false) =
            AppMenu.items(pkg, "com.melsavo.os", "com.android.settings", system, { false }, locked).map { it.kind to it.needsPro }
        val base = listOf(AppMenu.Kind.Open to false, AppMenu.Kind.AppInfo to false)
        assertEquals(base, kinds("com.melsavo.os", false))
        assertEquals(base, kinds("com.android.settings", false))
        assertEquals(listOf(AppMenu.Kind.Open to false, AppMenu.Kind.RemoveLock to false, AppMenu.Kind.MoveToFolder to true,
            AppMenu.Kind.AppInfo to false), kinds("com.example.sys", true, locked = true))
        install("com.example.sys", "Sys", system = true)
        install("com.example.beta", "Beta")
        assertTrue(AppMenu.isSystem(app, "com.example.sys"))
        assertFalse(AppMenu.isSystem(app, "com.example.beta"))
        assertTrue(AppMenu.isSystem(app, "com.example.gone"))
    }

    @Test fun proScreensShowTheirGateAndLeadToAccount() {
        for ((screen, gate) in listOf(AppLockActivity::class.java to "App lock is a Pro feature.",
                FoldersActivity::class.java to "Folders is a Pro feature.",
                ProfilesActivity::class.java to "Profiles is a Pro feature.")) {
            val a = Robolectric.buildActivity(screen).setup().get()
            assertTrue(gate, texts(a).contains(gate))
            (byText(a.window.decorView, "Open Account").parent as View).performClick()
            assertEquals(AccountActivity::class.java.name, next(a).component!!.className)
        }
    }

    @Test fun appLockPinRulesAsAppGuardAppliesThem() {
        var now = 1_000_000L
        val s = AppLockStore(app) { now }
        for (bad in listOf("123", "123456789", "12a4", "")) assertFalse(bad, s.setPin(bad))
        assertTrue(s.setPin("12345678")); assertTrue(s.setPin("2468"))
        repeat(4) { assertFalse(s.check("0000")) }
        assertEquals(0L, s.waitMs())
        assertFalse(s.check("0000"))
        assertEquals(60_000L, s.waitMs())
        assertFalse("refused while waiting", s.check("2468"))
        now += 60_000
        assertTrue(s.check("2468"))

        AppLockStore(app).toggle("com.example.kids")
        assertNull("Pro off: no PIN asked", AppGuard.checkRemote(app, "com.example.kids", null, proActive = false))
        assertEquals("locked: PIN required", AppGuard.checkRemote(app, "com.example.kids", "", proActive = true))
        assertEquals("locked: wrong PIN", AppGuard.checkRemote(app, "com.example.kids", "1111", proActive = true))
        assertNull(AppGuard.checkRemote(app, "com.example.kids", "2468", proActive = true))
        repeat(4) { AppGuard.checkRemote(app, "com.example.kids", "1111", proActive = true) }
        assertTrue(AppGuard.checkRemote(app, "com.example.kids", "1111", proActive = true)!!.startsWith("locked: too many tries, wait "))
        assertTrue(AppGuard.checkRemote(app, "com.example.kids", "2468", proActive = true)!!.startsWith("locked: too many tries"))
        assertNull("unlocked apps need no PIN", AppGuard.checkRemote(app, "com.example.other", null, proActive = true))
    }

    @Test fun folderStoreKeepsWhatItHolds() {
        val fs = FolderStore(app)
        val a = fs.create("  Kids  ")
        val b = fs.create("   ")
        assertEquals(listOf("Kids", "Folder 2"), FolderStore(app).list().map { it.name })
        fs.rename(a.id, " "); fs.rename(b.id, "Films and series for the weekend")
        assertEquals(listOf("Kids", "Films and series for the"), FolderStore(app).list().map { it.name })
        fs.toggle(a.id, "com.z"); fs.toggle(a.id, "com.a"); fs.toggle(a.id, "com.gone"); fs.toggle(b.id, "com.a")
        fs.toggle(a.id, "com.a"); fs.toggle(a.id, "com.a")
        assertEquals(listOf("com.z", "com.gone", "com.a"), FolderStore(app).list().first().pkgs)
        assertEquals(listOf("com.z", "com.a"), fs.apps(a.id, setOf("com.a", "com.z")))
        fs.delete(a.id)
        assertEquals(listOf(listOf("com.a")), FolderStore(app).list().map { it.pkgs })
        assertEquals(emptyList<String>(), fs.apps(a.id, setOf("com.a")))
    }

    @Test fun profileFilterAppliesTheActiveProfileOnlyWithPro() {
        val all = listOf("a.x", "b.y", "c.z")
        val kids = Profile("1", "Kids", setOf("c.z", "a.x", "gone.q"))
        assertEquals(listOf("a.x", "c.z"), ProfileFilter.apply(all, { it }, kids, true))
        assertEquals(all, ProfileFilter.apply(all, { it }, kids, false))
        assertEquals(all, ProfileFilter.apply(all, { it }, Profile("2", "All", null), true))
        assertEquals(all, ProfileFilter.apply(all, { it }, null, true))
        assertEquals(emptyList<String>(), ProfileFilter.apply(all, { it }, Profile("3", "None", emptySet()), true))

        install("com.example.beta", "Beta"); install("com.example.tv", "Tv Box")
        val ps = ProfileStore(app)
        ps.setActive(ps.create("Kids", setOf("com.example.tv")).id)
        // Pro is locked, so the saved profile does not narrow the apps Home and the grid show.
        assertEquals(listOf("com.example.beta", "com.example.tv"), AppRepository.visible(app).map { it.pkg })
    }

    private fun settingsRow(a: Activity, cat: String, row: String) {
        a.window.decorView.findViewWithTag<View>("cat:$cat").performClick()
        byDesc(a.findViewById(android.R.id.content), row).performClick()
    }

    @Test fun settingsRowsCycleAndStoreTheirValues() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for (card in listOf("Weather card" to "weather", "Prayer card" to "prayer", "Matches card" to "matches", "Inputs row" to "inputs")) {
            settingsRow(a, "home", card.first)
            assertFalse(card.second, UiPrefs.cardShown(app, card.second))
        }
        assertTrue(texts(a).contains("Off"))
        settingsRow(a, "home", "Temperature unit")
        assertEquals(UiPrefs.TEMP_C, UiPrefs.tempUnit(app))
        assertTrue(texts(a).contains("Celsius"))
        settingsRow(a, "time", "Clock format")
        assertEquals(UiPrefs.H24, UiPrefs.clockMode(app))
        settingsRow(a, "themes", "Performance mode")
        assertEquals(UiPrefs.NORMAL, UiPrefs.perfMode(app))
        settingsRow(a, "themes", "Text size")
        assertEquals("Text size is a Pro feature.", ShadowToast.getTextOfLatestToast())
        settingsRow(a, "themes", "Interface font")
        assertEquals("Interface font is a Pro feature.", ShadowToast.getTextOfLatestToast())
        assertEquals(TextScale.NORMAL, TextScale.stored(app))
        assertTrue(texts(a).contains("Pro  ·  Normal"))
        settingsRow(a, "time", "Language")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(Lang.AR, Lang.choice(app))
        assertTrue(Lang.ar)
    }

    @Test fun settingsRowsOpenTheirScreens() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for ((cat, row, screen) in listOf(
                Triple("home", "Apps", AppsActivity::class.java), Triple("home", "Folders", FoldersActivity::class.java),
                Triple("home", "Channels (IPTV)", ChannelsActivity::class.java),
                Triple("home", "Favourite teams and competitions", MatchesPickerActivity::class.java),
                Triple("home", "City for weather and prayer", CityActivity::class.java),
                Triple("themes", "Studio themes", StudioActivity::class.java),
                Triple("profiles", "Profiles", ProfilesActivity::class.java), Triple("profiles", "App lock", AppLockActivity::class.java),
                Triple("time", "Prayer times and adhan", PrayerActivity::class.java), Triple("time", "Worship", WorshipActivity::class.java),
                Triple("network", "Wi-Fi and connection", ConnectionActivity::class.java),
                Triple("network", "Connect a phone", PhoneWallpaperActivity::class.java),
                Triple("account", "Account", AccountActivity::class.java),
                Triple("about", "Check for update", UpdateActivity::class.java), Triple("about", "About and version", AboutActivity::class.java))) {
            settingsRow(a, cat, row)
            assertEquals(row, screen.name, next(a).component!!.className)
        }
        settingsRow(a, "network", "System settings")
        assertEquals(Settings.ACTION_SETTINGS, next(a).action)
        settingsRow(a, "network", "Cleaner")
        assertEquals("Cleaner is a separate app and is not installed on this device", ShadowToast.getTextOfLatestToast())
        install(Secondary.CLEANER, "Cleaner")
        settingsRow(a, "network", "Cleaner")
        assertEquals(Secondary.CLEANER, next(a).component!!.packageName)
        settingsRow(a, "network", "Clean now")
        assertEquals(Secondary.CLEAN_NOW, next(a).component!!.className)
    }
}
