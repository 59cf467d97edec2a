package com.melsavo.os

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import com.melsavo.os.stubs.StandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Home's look (wallpaper chain, text size and font gate) and the About and Licences screens. */
@RunWith(RobolectricTestRunner::class)
class LookJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun english() { Lang.set(app, Lang.EN); Intro.played = true }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ZERO)
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: android.app.Activity) = views(a.window.decorView).filterIsInstance<TextView>()
    private fun line(a: android.app.Activity, part: String) = texts(a).first { it.text.contains(part) }
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    private fun waitFor(done: () -> Boolean): Boolean {
        repeat(400) { if (done()) return true; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        return done()
    }
    private fun homeBg(): android.graphics.drawable.Drawable {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get(); idle()
        return a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background
    }

    @Test fun wallpaperTakesThePhonePictureThenTheThemePictureThenThePhotoAndLiteUsesTheGradient() {
        // The catalog counts as fetched just now, so no ThemeSync run from Home's resume replaces it.
        app.getSharedPreferences("theme_catalog", 0).edit().putLong("at", System.currentTimeMillis()).commit()
        val lite = homeBg() as LayerDrawable
        assertTrue(lite.getDrawable(0) is GradientDrawable)
        UiPrefs.setPerfMode(app, UiPrefs.NORMAL)
        assertTrue(homeBg() is BitmapDrawable)
        ThemeCatalog.save(app, """{"themes":[{"id":"dunes","name":"Dunes","tier":"free","colors":["#102030","#203040"],
            "bg":"https://themes.example/dunes.png","rev":2,"overlay":40}]}""")
        ThemeCatalog.bgFile(app, ThemeCatalog.cached(app).first()).apply { parentFile!!.mkdirs(); writeBytes(png(64, 36)) }
        ThemeStore(app).select(app, "dunes")
        val themed = homeBg() as LayerDrawable
        assertEquals(0x66000000, (themed.getDrawable(1) as ColorDrawable).color)
        // The custom theme is Pro: chosen by a free user it stays locked, and the phone picture shows.
        WallpaperReceiver.saveImage(app, png(80, 45))
        CustomTheme.save(app, """{"name":"Mine","colors":["#000000","#101010"]}""")
        CustomTheme.saveImage(app, png(32, 18)); ThemeStore(app).select(app, CustomTheme.ID)
        assertSame(WallpaperReceiver.load(app), (homeBg() as BitmapDrawable).bitmap)
    }

    @Test fun studioListsTheCatalogAFreeThemeDressesHomeAProThemeStaysLockedAndThePhonePictureGivesWay() {
        StandIns.up()
        WallpaperReceiver.saveImage(app, png(80, 45))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        val bg = { home.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background }
        assertTrue(bg() is BitmapDrawable)
        val all = { ThemeCatalog.cached(app).filter { it.bgUrl != null } }
        assertTrue(waitFor { ThemeSync.refresh(app); all().size == 4 && all().all { ThemeCatalog.bgFile(app, it).exists() } })
        views(home.get().window.decorView).first { it.contentDescription == "Themes" }.performClick()
        val studio = Robolectric.buildActivity(StudioActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup().get(); idle()
        val card = { name: String -> views(studio.window.decorView).firstOrNull { it.contentDescription?.contains(name) == true } }
        assertEquals("Desert Dusk  · Free", card("Desert Dusk")!!.contentDescription)
        assertEquals("\uD83D\uDD12 Emerald  · Pro", card("Emerald")!!.contentDescription)
        assertEquals(null, card("Ramadan Nights"))
        card("Emerald")!!.performClick()
        assertEquals(AccountActivity::class.java.name, shadowOf(studio).nextStartedActivity.component!!.className)
        card("Desert Dusk")!!.performClick(); idle()
        assertEquals("\u25CF Desert Dusk  · Free", card("Desert Dusk")!!.contentDescription)
        line(studio, "Use theme picture instead").performClick(); idle()
        assertFalse(WallpaperReceiver.file(app).exists())
        // A picture lost on disk comes back through "Retry pictures".
        val nile = ThemeCatalog.bgFile(app, all().first { it.id == "nilenight" })
        assertTrue(waitFor { line(studio, "Theme pictures:").text == "Theme pictures: 4 of 4 ready" })
        nile.delete()
        assertTrue(waitFor { if (!nile.exists()) line(studio, "Retry pictures").performClick(); nile.exists() })
        assertTrue(waitFor { line(studio, "Theme pictures:").text == "Theme pictures: 4 of 4 ready" })
        home.pause().resume(); idle()
        assertEquals(0x59000000, ((bg() as LayerDrawable).getDrawable(1) as ColorDrawable).color)
        assertTrue(line(home.get(), "Good evening").isShown)
    }

    @Test fun textSizeAndFontStayAtTheirDefaultsWhileProIsLocked() {
        TextScale.setMode(app, TextScale.XL); FontPref.setMode(app, FontPref.SERIF)
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val s = ctl.get()
        assertEquals(app.resources.configuration.fontScale, s.resources.configuration.fontScale)
        assertSame(Typeface.DEFAULT_BOLD, line(s, tr("Settings")).typeface)
        views(s.window.decorView).first { it.contentDescription == tr("Themes and colors") }.performClick(); idle()
        views(s.window.decorView).first { it.contentDescription == tr("Text size") }.performClick(); idle()
        assertEquals("Text size is a Pro feature.", ShadowToast.getTextOfLatestToast())
        ctl.pause().resume(); idle()
        assertSame(s, ctl.get()); assertEquals(TextScale.XL, TextScale.stored(app))
    }

    @Test fun aboutFollowsTheLanguageOpensMailAndChatCopiesAndShowsTheLicences() {
        Lang.set(app, Lang.AR)
        val pm = shadowOf(app.packageManager)
        for ((pkg, filter) in listOf("org.example.mail" to IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") },
                "org.example.web" to IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") })) {
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            pm.addActivityIfNotPresent(ComponentName(pkg, "$pkg.Main"))
            pm.addIntentFilterForActivity(ComponentName(pkg, "$pkg.Main"), filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val raw = a.assets.open("about.txt").bufferedReader().readText()
        assertEquals(raw.lines().first().trim(), texts(a).first().text.toString())
        line(a, "support@melsavo.example").performClick()
        assertEquals("mailto:support@melsavo.example", shadowOf(a).nextStartedActivity.dataString)
        line(a, "+1 000").performClick()
        assertEquals("https://wa.me/10000000000", shadowOf(a).nextStartedActivity.dataString)
        line(a, "+1 000").performLongClick()
        assertEquals("+10000000000", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals(tr("Copied"), ShadowToast.getTextOfLatestToast())
        line(a, tr("Open-source licenses")).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LicensesActivity::class.java.name, next.component!!.className)
        val l = Robolectric.buildActivity(LicensesActivity::class.java, next).setup().get()
        assertEquals(l.assets.open("licenses.txt").bufferedReader().readText(), texts(l).single().text.toString())
    }

    @Test fun aboutSaysSoWhenNoAppCanOpenAContact() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        line(a, "support@melsavo.example").performClick()
        assertEquals("No app on this device can open this", ShadowToast.getTextOfLatestToast())
    }
}
