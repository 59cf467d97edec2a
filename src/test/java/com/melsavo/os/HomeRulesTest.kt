package com.melsavo.os

import android.content.Intent
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under Home's jobs: network label, clock, stores of shortcuts and cards, gates, themes, About text. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun networkPillNamesTheLinkOnlyWhenTheInternetIsValidated() {
        assertEquals("No internet" to "wifi", HomeNet.spec("Wi-Fi", false))
        assertEquals("No internet" to "wifi", HomeNet.spec("None", true))
        assertEquals("Wi-Fi" to "wifi", HomeNet.spec("Wi-Fi", true))
        assertEquals("Ethernet" to "network", HomeNet.spec("Ethernet", true))
        assertEquals("Internet" to "internet", HomeNet.spec("Mobile", true))
    }

    @Test fun clockModeFallsBackToTheSystemAndForcedModesFillBothPatterns() {
        app.getSharedPreferences("ui", 0).edit().putString("clock", "13").commit()
        assertEquals(UiPrefs.SYSTEM, UiPrefs.clockMode(app))
        UiPrefs.setClockMode(app, UiPrefs.AUTO); assertEquals(UiPrefs.SYSTEM, UiPrefs.clockMode(app))
        assertEquals("hh:mm a" to "HH:mm", UiPrefs.clockFormats(UiPrefs.SYSTEM))
        assertEquals("HH:mm" to "HH:mm", UiPrefs.clockFormats(UiPrefs.H24))
        assertEquals("hh:mm a" to "hh:mm a", UiPrefs.clockFormats(UiPrefs.H12))
    }

    @Test fun shortcutsAreSeededOnceAndRejectBlanksDuplicatesAndANinth() {
        val s = ShortcutStore(app)
        s.seedOnce(listOf("a", "a", "b")); s.seedOnce(listOf("z"))
        assertEquals(listOf("a", "b"), s.list())
        assertFalse(s.add("a")); assertFalse(s.add(" "))
        (3..8).forEach { assertTrue(s.add("p$it")) }
        assertFalse(s.add("p9")); assertEquals(8, s.list().size)
        s.remove("a"); assertEquals("b", s.list().first())
    }

    @Test fun cardSlotsAndRolesKeepTheUsersChoice() {
        val s = ShortcutStore(app)
        s.seedCardsOnce(listOf("", "")); s.seedCardsOnce(listOf("x", "x"))
        assertNull(s.card(0))
        s.seedCardsOnce(listOf(CardDefaults.YOUTUBE, ""))
        assertEquals(CardDefaults.YOUTUBE, s.card(0))
        assertFalse(s.setCard(1, CardDefaults.YOUTUBE)); assertFalse(s.setCard(2, "y"))
        s.clearCard(0); s.seedCardsOnce(listOf("later", ""))
        assertNull(s.card(0))
        assertEquals(listOf(CardDefaults.YOUTUBE, ""), CardDefaults.resolve(setOf(CardDefaults.YOUTUBE, "other")))
        assertFalse(s.setRole("weather", "p")); assertTrue(s.setRole("live", "p"))
        assertEquals("p", s.role("live")); s.clearRole("live"); assertNull(s.role("live"))
    }

    @Test fun textSizeAndFontKeepTheStoredChoiceButShowDefaultsWithoutPro() {
        TextScale.setMode(app, "huge"); assertEquals(TextScale.NORMAL, TextScale.stored(app))
        TextScale.setMode(app, TextScale.LARGE)
        assertEquals(TextScale.LARGE, TextScale.stored(app)); assertEquals(TextScale.NORMAL, TextScale.mode(app))
        assertEquals(1.0f, TextScale.factor(app)); assertEquals(1.2f, TextScale.multiplier(TextScale.effective(TextScale.LARGE, true)))
        assertEquals(TextScale.SMALL, TextScale.next(TextScale.XL))
        FontPref.setMode(app, FontPref.CASUAL)
        assertEquals(FontPref.SYSTEM, FontPref.mode(app)); assertNull(FontPref.family(FontPref.mode(app)))
        assertEquals(FontPref.SYSTEM, FontPref.next(FontPref.CASUAL)); assertEquals("casual", FontPref.family(FontPref.CASUAL))
    }

    @Test fun catalogSkipsBadEntriesAndAProThemeFallsBackToTheDefaultWhenFree() {
        val json = """{"themes":[{"id":"ok","colors":["#000000","#111111"],"bg":"http://x/y.png","overlay":99,"tier":"free"},
            {"id":"ok","colors":["#222222","#333333"]},{"id":"BAD!","colors":["#000000","#111111"]},
            {"id":"odd","colors":["#000000","nope"]},{"id":"hidden","published":false,"colors":["#000000","#111111"]},
            {"id":"gold","colors":["#000000","#111111","#222222"]}]}"""
        val t = ThemeCatalog.parse(json)
        assertEquals(listOf("ok", "gold"), t.map { it.id })
        assertNull(t[0].bgUrl); assertEquals(80, t[0].overlay); assertFalse(t[0].pro); assertTrue(t[1].pro)
        ThemeCatalog.save(app, """{"themes":[]}"""); ThemeCatalog.save(app, json)
        val store = ThemeStore(app)
        store.select(app, "nowhere"); assertNull(store.savedId())
        store.select(app, "gold"); assertEquals("gold", store.savedId())
        assertEquals(Themes.default.id, store.effective(app).id)
        store.select(app, "ok"); assertEquals("ok", store.effective(app).id)
    }

    @Test fun aboutTextSplitsParagraphsAndOnlyLongNumbersBecomeChatLinks() {
        val (title, blocks) = AboutText.parse("Title\nignored\n\n one line \n\nHead\nbody a\nbody b\n \n")
        assertEquals("Title", title)
        assertEquals(listOf(AboutText.Block(null, listOf("one line")), AboutText.Block("Head", listOf("body a", "body b"))), blocks)
        assertEquals("" to emptyList<AboutText.Block>(), AboutText.parse(" \n\n"))
        assertNull(AboutText.whatsappDigits("+1 234 567")); assertEquals("12345678", AboutText.whatsappDigits("+1 234 5678"))
        assertEquals("a \u200E\u202Ab@c.de\u202C\u200E b@c.de", AboutText.ltr("a b@c.de b@c.de", "b@c.de"))
    }

    @Test fun weatherIsFetchedAfterItsTtlAndShownForThreeHoursWithinClockSkew() {
        val t = 10L * 3_600_000
        assertTrue(Weather.needsRefresh(t, 0, 0)); assertFalse(Weather.needsRefresh(t, t - 31 * 60_000, 120_000))
        assertTrue(Weather.needsRefresh(t, t - 33 * 60_000, 120_000)); assertTrue(Weather.needsRefresh(t, t + 1, 0))
        assertTrue(Weather.usable(t, t - 3 * 3_600_000 + 1)); assertFalse(Weather.usable(t, t - 3 * 3_600_000 - 1))
        assertFalse(Weather.usable(t, t + 60_000))
        assertNull(Weather.parse("""{"lat":1,"lon":2,"tempC":null}""")); assertEquals("⛈️", Weather.emoji("rainandthunder_day"))
    }

    @Test fun alertsShowOnlyFromASignedInboxAndHideAtTheirExpiryOnTheMonotonicClock() {
        val b64 = { t: String -> Base64.encodeToString(t.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val forged = b64("""{"v":1,"sub":"s","dev":"d","msgs":[]}""") + "." + b64("x".repeat(64))
        val verdict = { tok: String -> (AlertsVerifier.verify(tok, "d", "s", 0L, Anchor.raw(), TrustConfig.kid(app)) as AlertsVerdict.Bad).reason }
        assertEquals("signature", verdict(forged)); assertEquals("format", verdict("")); assertEquals("format", verdict("a.b.c"))
        var mono = 0L
        val feed = AlertsFeed { mono }
        val msg = { id: String, exp: Long? -> AlertMsg(id, 1, "info", "t", "b", exp, "low") }
        feed.accept(AlertsVerdict.Ok(listOf(msg("a", null), msg("b", 5), msg("c", 1)), 0, 10, 1_000))
        assertEquals(listOf("a", "b"), feed.active().map { it.id })
        mono = 4_000; assertEquals(listOf("a"), feed.active().map { it.id })
        mono = 9_000; assertTrue(feed.active().isEmpty())
    }

    @Test fun cleanNowOpensTheCleanerTheGuardedWayWhenLockedOrWhenTheDirectStartFails() {
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var opened = 0; val started = ArrayList<Intent>()
        assertTrue(Secondary.cleanNow(a, isInstalled = true, pinRequired = true, start = { started += it }, normalOpen = { opened++ }))
        assertFalse(Secondary.cleanNow(a, isInstalled = true, pinRequired = false, start = { throw SecurityException() }, normalOpen = { opened++ }))
        assertEquals(2, opened); assertTrue(started.isEmpty())
        assertFalse(Secondary.cleanNow(a, isInstalled = false, pinRequired = false, start = { started += it }, normalOpen = { opened++ }))
        assertEquals(2, opened)
    }
}
