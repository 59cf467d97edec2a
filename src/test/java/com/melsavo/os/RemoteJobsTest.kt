package com.melsavo.os

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.melsavo.os.stubs.AndroidKeyStoreStandIn
import com.melsavo.os.stubs.CloudStandIn
import com.melsavo.os.stubs.InputStandIn
import com.melsavo.os.stubs.RelayStandIn
import com.melsavo.os.stubs.StandIns
import com.melsavo.os.stubs.IptvStandIn
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.bouncycastle.crypto.agreement.jpake.JPAKEParticipant
import org.json.JSONObject
import org.junit.After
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

/** The phone: the J-PAKE ceremony and sealed requests, as ControlServer, Pair6 and Proto define them. */
class Phone(private val port: Int) {
    var id = ""
    var key = ByteArray(0)

    fun raw(path: String, body: ByteArray, method: String = "POST", h: Map<String, String> = emptyMap()): Pair<Int, ByteArray> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        h.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (method == "POST") { c.doOutput = true; c.outputStream.use { it.write(body) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }

    fun post(path: String, j: JSONObject): Pair<Int, JSONObject> =
        raw(path, j.toString().toByteArray()).let { it.first to JSONObject(String(it.second).ifEmpty { "{}" }) }

    private fun round(path: String, b: ByteArray) = Proto.unhex(post(path, JSONObject().put("d", Proto.hex(b))).second.getString("d"))

    /** Pairs with [code]; the TV's answer to the last round. */
    fun pair(code: String, name: String = "Pixel", midway: () -> Unit = {}): Pair<Int, JSONObject> {
        val sn = post("/pair6/start", JSONObject().put("v", 1).put("mode", "code").put("name", name)).second.getString("sn")
        midway()
        val ph = JPAKEParticipant("ph|$sn", code.toCharArray(), Pair6.G)
        val my1 = Pair6.enc1(ph.createRound1PayloadToSend())
        val tv1 = round("/pair6/r1", my1)
        ph.validateRound1PayloadReceived(Pair6.dec1(tv1))
        val my2 = Pair6.enc2(ph.createRound2PayloadToSend())
        val tv2 = round("/pair6/r2", my2)
        ph.validateRound2PayloadReceived(Pair6.dec2(tv2))
        val km = ph.calculateKeyingMaterial()
        val tv3 = Proto.unhex(post("/pair6/r3tv", JSONObject()).second.getString("d"))
        val r = post("/pair6/r3", JSONObject().put("d", Proto.hex(Pair6.enc3(ph.createRound3PayloadToSend(km)))))
        if (r.first == 200) {
            ph.validateRound3PayloadReceived(Pair6.dec3(tv3), km)
            id = r.second.getString("id")
            key = Pair6.derive(km, sn, "tv|$sn", "ph|$sn", "code", my1, tv1, my2, tv2)
        }
        return r
    }

    fun seal(path: String, body: ByteArray, ts: Long) = Proto.seal(Proto.reqKey(key), Proto.reqAad("POST", path, ts, id), body)

    /** A sealed request; the reply opened, or its plain refusal. */
    fun send(path: String, body: ByteArray, ts: Long = System.currentTimeMillis(), sealed: ByteArray = seal(path, body, ts)): Pair<Int, JSONObject> {
        val (code, b) = raw(path, sealed, h = mapOf("x-id" to id, "x-ts" to ts.toString()))
        val open = Proto.open(Proto.resKey(key), "RES|" + Proto.nonceHex(sealed), b)
        return code to JSONObject(String(open ?: b).ifEmpty { "{\"http\":$code}" })
    }

    fun send(path: String, j: JSONObject) = send(path, j.toString().toByteArray())
}

@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<ControlServer>()

    @Before fun english() { Lang.set(app, Lang.EN) }

    @After fun stopServers() {
        servers.forEach { it.stop() }
        ControlService.server?.stop(); ControlService.server = null
        InfinityAccessibilityService.instance = null
        RelayRunner.stop()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [f] on another thread while the main looper keeps running here, as on the TV. */
    private fun <T> offMain(each: () -> Unit = {}, f: () -> T): T {
        val fut = Executors.newSingleThreadExecutor().submit(Callable { f() })
        while (!fut.isDone) { idle(); each(); Thread.sleep(5) }
        return fut.get().also { idle() }
    }

    private fun waitFor(why: () -> String = { "" }, what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) { assertTrue(why(), System.currentTimeMillis() < end); idle(); Thread.sleep(20) }
    }

    /** A running ControlServer as ControlService builds it, on a free port, and a phone for it. */
    private fun server(): Pair<ControlServer, Phone> {
        val s = ControlServer(app, 0, PairStore(app), AndroidSink(app), true, { f: ProFeature -> ProStore(app).has(f) })
        s.start(5000, false); servers += s
        return s to Phone(s.listeningPort)
    }

    private fun paired(): Pair<ControlServer, Phone> = server().also { (s, p) -> s.openPairing(); assertEquals(200, offMain { p.pair(s.pair6Code!!) }.first) }

    @Test fun connectAPhone() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.20"), 24)) })
        // The service is up first here: on this loaded machine its first start can outlast the screen's 3 s wait.
        Robolectric.buildService(ControlService::class.java).create().startCommand(0, 1)
        val screen = Robolectric.buildActivity(PhoneWallpaperActivity::class.java).setup()
        val shown = { texts(screen.get().window.decorView).joinToString("\n") }
        assertEquals(ControlService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        waitFor(shown) { shown().contains("Pairing code:") }
        val s = ControlService.server!!
        val code = s.pair6Code!!
        assertTrue(shown().contains("192.168.1.20") && shown().contains(code.chunked(3).joinToString(" ")))
        assertEquals(200, offMain { Phone(ControlService.PORT).pair(code) }.first)
        waitFor { shown().contains("Paired: Pixel") }
        assertEquals(listOf("Pixel"), PairStore(app).list().map { it.name })
        // Select a paired phone to remove it; the accessibility button opens the system's settings.
        fun button(t: String) = all(screen.get().window.decorView).first { it is Button && it.text.toString().startsWith(t) }
        button("Paired: Pixel").performClick()
        assertTrue(PairStore(app).list().isEmpty())
        button("Optional: allow Home/Back").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Leaving the screen closes pairing.
        screen.pause().stop()
        assertFalse(s.pairingOpen)
        assertEquals(403, Phone(ControlService.PORT).post("/pair6/start", JSONObject().put("v", 1).put("mode", "code")).first)
        // Left again before the receiver answers: no pairing opens behind it, and the next start opens it.
        ControlService.server = null
        screen.restart().pause().stop()
        ControlService.server = s
        Thread.sleep(500); idle()
        assertFalse(s.pairingOpen)
        screen.restart()
        waitFor { s.pairingOpen }
    }

    private fun all(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun pairingTakesTheCodeShownAndRefusesOthers() {
        val (s, phone) = server()
        assertEquals(403, phone.post("/pair6/start", JSONObject().put("v", 1).put("mode", "code")).first)
        // A TV in Arabic still offers the code in the digits the phone sends.
        val was = java.util.Locale.getDefault(); java.util.Locale.setDefault(java.util.Locale.forLanguageTag("ar"))
        try { s.openPairing() } finally { java.util.Locale.setDefault(was) }
        val code = s.pair6Code!!
        assertTrue(code, code.matches(Regex("[0-9]{6}")))
        // A wrong code spends one of the window's three attempts; two more lock it.
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(409, offMain { phone.pair(wrong) }.first)
        assertTrue(PairStore(app).list().isEmpty())
        // A second phone that starts mid-ceremony is refused as busy and leaves the tablet's name.
        val busy = JSONObject().put("v", 1).put("mode", "code").put("name", "Nokia G42")
        assertEquals(200, offMain { phone.pair(code, "Tablet") { assertEquals(409, Phone(s.listeningPort).post("/pair6/start", busy).first) } }.first)
        assertEquals("Tablet", PairStore(app).find(phone.id)!!.name)
        s.openPairing(); s.closePairing(); s.openPairing()
        val next = s.pair6Code!!
        repeat(3) { assertEquals(409, offMain { phone.pair(if (next == "000000") "111111" else "000000") }.first) }
        assertEquals(429, phone.post("/pair6/start", JSONObject().put("v", 1).put("mode", "code")).first)
        // An old phone app, a health check and a non-POST.
        assertEquals(403, phone.post("/pair6/start", JSONObject().put("mode", "code")).first)
        assertEquals("infinity-tv", String(phone.raw("/ping", ByteArray(0), "GET").second))
        assertEquals(405, phone.raw("/me", ByteArray(0), "GET").first)
        // Only the LAN may reach the server.
        assertEquals(NanoHTTPD.Response.Status.FORBIDDEN, s.serve(session("/ping", "8.8.8.8")).status)
        assertEquals(NanoHTTPD.Response.Status.OK, s.serve(session("/ping", "192.168.1.7")).status)
    }

    private fun session(u: String, ip: String) = object : NanoHTTPD.IHTTPSession {
        override fun execute() {}
        override fun getCookies() = null
        override fun getHeaders() = mutableMapOf<String, String>()
        override fun getInputStream(): InputStream = ByteArray(0).inputStream()
        override fun getMethod() = NanoHTTPD.Method.GET
        @Deprecated("") override fun getParms() = mutableMapOf<String, String>()
        override fun getParameters() = mutableMapOf<String, MutableList<String>>()
        override fun getQueryParameterString() = ""
        override fun getUri() = u
        override fun parseBody(files: MutableMap<String, String>?) {}
        override fun getRemoteIpAddress() = ip
        override fun getRemoteHostName() = ip
    }

    @Test fun sealedCommandsFromAPairedPhone() {
        val (_, phone) = paired()
        Robolectric.buildActivity(AppsActivity::class.java).setup().windowFocusChanged(true)
        assertEquals("Pixel", phone.send("/me", JSONObject()).second.getString("name"))
        assertEquals("ok", offMain { phone.send("/cmd", JSONObject().put("a", "key").put("k", "down")) }.second.getString("result"))
        assertEquals("unknown action", phone.send("/cmd", JSONObject().put("a", "dance")).second.getString("error"))
        // Settings: a snapshot, a change, and the Pro-only text scale refused.
        assertEquals("ok", phone.send("/settings", JSONObject()).second.let { assertTrue(it.getBoolean("ok")); "ok" })
        assertTrue(phone.send("/settings", JSONObject().put("k", "clock").put("v", "24")).second.getBoolean("ok"))
        assertEquals("pro_required", phone.send("/settings", JSONObject().put("k", "text_scale").put("v", TextScale.LARGE)).second.getString("error"))
        assertTrue(phone.send("/apps", JSONObject()).second.has("apps"))
        // The custom theme needs Pro; removing its image does not.
        assertEquals(403 to "pro_required", phone.send("/customtheme", JSONObject()).let { it.first to it.second.getString("error") })
        assertTrue(phone.send("/customthemeimage", ByteArray(0)).second.getBoolean("ok"))
        // A wallpaper from the phone is stored for Home.
        val png = ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertTrue(phone.send("/wallpaper", png).second.getBoolean("ok"))
        assertTrue(WallpaperReceiver.file(app).exists())
        assertTrue(phone.send("/unpair", JSONObject()).second.getBoolean("ok"))
        assertEquals(401, phone.send("/me", JSONObject()).first)
    }

    @Test fun theOtherPhoneCommandsReachTheirTargets() {
        val iptv = IptvStandIn(app).apply { install(app) }
        InputStandIn(CleanerBridge.PKG).install(app)
        val (_, phone) = paired()
        Robolectric.buildActivity(AppsActivity::class.java).setup().windowFocusChanged(true)
        fun cmd(vararg kv: Pair<String, Any>) = offMain { phone.send("/cmd", JSONObject(kv.toMap())) }.second.getString("result")
        fun started() = shadowOf(app).nextStartedActivity.component!!
        assertEquals("ok", cmd("a" to "launch", "pkg" to "com.melsavo.iptv"))
        assertEquals("com.melsavo.iptv", started().packageName)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        assertEquals("ok", cmd("a" to "volume", "d" to "down"))
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("ok", cmd("a" to "ptr", "t" to "move", "dx" to 900, "dy" to 4))
        assertEquals("ok", cmd("a" to "iptv", "c" to "section", "t" to "live"))
        assertEquals("section" to "live", iptv.commands.last().let { it.getString("a") to it.getString("t") })
        assertEquals("unknown command", cmd("a" to "iptv", "c" to "erase"))
        assertEquals("ok", cmd("a" to "cleaner", "c" to "clean_now"))
        assertEquals(Secondary.CLEAN_NOW, started().className)
        assertEquals("ok", cmd("a" to "matches", "c" to "open_picker"))
        assertEquals(MatchesPickerActivity::class.java.name, started().className)
        // The channel list comes through /iptvlist; this route says the IPTV app's list cannot be opened here.
        assertEquals("could not open infinity iptv", phone.send("/channels", JSONObject()).second.getString("result"))
        // The city editor finds, sets and reads back the manual city.
        val amman = phone.send("/cityedit", JSONObject().put("op", "search").put("q", "Amman")).second.getJSONArray("cities").getJSONObject(0)
        assertEquals("Amman", offMain { phone.send("/cityedit", JSONObject().put("op", "set").put("id", amman.getString("id"))) }.second.getString("city"))
        assertTrue(phone.send("/cityedit", JSONObject().put("op", "get")).second.getBoolean("manual"))
        // The matches editor and summary need a linked account.
        assertEquals("unavailable", phone.send("/matchesedit", JSONObject().put("op", "comps")).second.getString("error"))
        StandIns.up(); StandIns.reset()
        ProStore(app).let { s -> val code = s.beginPairing("TV").first; s.pollOnce(code); assertTrue(s.pollOnce(code)) }
        val comps = offMain { phone.send("/matchesedit", JSONObject().put("op", "comps")) }.second.getJSONArray("comps")
        assertTrue((0 until comps.length()).any { comps.getJSONObject(it).getString("name") == "Premier League" })
        assertEquals("unavailable", offMain { phone.send("/matchessummary", JSONObject()) }.second.getJSONObject("summary").getString("state"))
    }

    @Test fun sealedRequestsMustBeAuthenticFreshAndNew() {
        val (_, phone) = paired()
        val now = System.currentTimeMillis()
        val body = "{}".toByteArray()
        // Sealed for another route, stale, and replayed.
        assertEquals(401, phone.send("/me", body, now, phone.seal("/apps", body, now)).first)
        assertEquals(401, phone.send("/me", body, now - 61_000).first)
        val once = phone.seal("/me", body, now)
        assertEquals(200, phone.send("/me", body, now, once).first)
        assertEquals("replay", phone.send("/me", body, now, once).second.getString("error"))
    }

    @Test fun keysAndPointerOnOurScreensAndOverOtherApps() {
        val sink = AndroidSink(app)
        val apps = Robolectric.buildActivity(AppsActivity::class.java).setup().windowFocusChanged(true)
        assertEquals("ok", sink.key("down"))
        assertEquals("ok", sink.pointer("move", 10f, 5f))
        assertTrue((apps.get().window.decorView as ViewGroup).findViewWithTag<View>("infinity-cursor") is CursorView)
        apps.pause().stop()
        // Another app in front: the accessibility service acts.
        val svc = Robolectric.setupService(InfinityAccessibilityService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        assertEquals("ok", offMain { sink.key("back") })
        assertEquals("ok", offMain { sink.pointer("tap", 0f, 0f) })
        assertEquals(1, shadowOf(svc).gesturesDispatched.size)
        // Launching brings the TV to Home first: Home on the TV opens this launcher.
        var home: Any? = null
        val r = offMain({ if (home == null && AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(svc).globalActionsPerformed) home = Robolectric.buildActivity(HomeActivity::class.java).setup() }) {
            sink.launch("com.example.none", null)
        }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(svc).globalActionsPerformed)
        assertEquals("could not open that app", r)
    }

    @Test fun companionBridgesReachTheCompanionApps() {
        val iptv = IptvStandIn(app).apply { install(app) }
        assertEquals(iptv.channels.toString(), offMain { IptvBridge.list(app) })
        assertEquals("ok", offMain { IptvBridge.send(app, "play", "a1b2c3d4e5f6", null, null) })
        assertEquals("play" to "a1b2c3d4e5f6", iptv.commands.last().let { it.getString("a") to it.getString("id") })
        assertEquals("ok", offMain { IptvBridge.addSource(app, "link", "https://lists.example/tv.m3u", null, null) })
        assertEquals("rejected: invalid link", offMain { IptvBridge.addSource(app, "link", "ftp://x", null, null) })
        assertEquals("ok", offMain { IptvBridge.input(app, "key", "ok", null, 0f, 0f) })
        // The radio app takes input only after a fresh report that it is in front.
        val radio = InputStandIn(RadioBridge.PKG).apply { install(app) }
        radio.front(app, true, System.currentTimeMillis() - 120_000); idle()
        assertEquals("radio not in front", offMain { RadioBridge.input(app, "key", "ok", null, 0f, 0f) })
        radio.front(app, true); idle()
        assertEquals("ok", offMain { RadioBridge.input(app, "key", "ok", null, 0f, 0f) })
        val cleaner = InputStandIn(CleanerBridge.PKG).apply { install(app) }
        cleaner.front(app, true); idle()
        cleaner.screen = false
        assertEquals("no screen", offMain { CleanerBridge.input(app, "key", "down", null, 0f, 0f) })
        assertFalse(CleanerBridge.front)
        assertEquals(listOf("key ok"), radio.inputs)
    }

    @Test fun iptvCommandsFromThePhoneReachTheIptvApp() {
        val iptv = IptvStandIn(app).apply { install(app) }
        val (_, phone) = paired()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val r = offMain { phone.send("/playlist", JSONObject().put("text", "#EXTM3U\n#EXTINF:-1,News\nhttp://lan/news\n")) }
        assertEquals("ok", r.second.getString("result"))
        assertTrue(iptv.sources.single().startsWith("file:#EXTM3U"))
        assertEquals("ok", offMain { phone.send("/addsource", JSONObject().put("k", "link").put("f1", "https://lists.example/tv.m3u")) }.second.getString("result"))
        assertEquals(2, offMain { phone.send("/iptvlist", JSONObject()) }.second.getJSONArray("channels").length())
        assertEquals("ok", offMain { phone.send("/cmd", JSONObject().put("a", "play").put("id", "a1b2c3d4e5f6")) }.second.getString("result"))
        idle()
        assertEquals("play", iptv.commands.last().getString("a"))
    }

    @Test fun theExportProviderGivesPlaylistsStateAndUploadsOnce() {
        Robolectric.setupContentProvider(LegacyExportProvider::class.java, LegacyExportProvider.AUTH)
        val cr = app.contentResolver
        fun read(p: String) = cr.openInputStream(Uri.parse("content://${LegacyExportProvider.AUTH}$p"))!!.use { it.bufferedReader().readText() }
        java.io.File(app.filesDir, "playlist.m3u").writeText("#EXTM3U\n")
        java.io.File(app.filesDir, "playlist-extra.m3u").writeText("#EXTM3U extra\n")
        app.getSharedPreferences("channels", 0).edit().putStringSet("fav", setOf("a1")).commit()
        assertEquals("#EXTM3U\n", read("/playlist"))
        assertEquals("#EXTM3U extra\n", read("/extra"))
        JSONObject(read("/state")).let { assertEquals(1, it.getInt("v")); assertEquals("a1", it.getJSONArray("fav").getString(0)) }
        val token = LegacyExportProvider.stage(app, "#EXTM3U up\n")!!
        assertEquals("#EXTM3U up\n", read("/upload/$token"))
        assertTrue(runCatching { read("/upload/$token") }.exceptionOrNull() is FileNotFoundException)
    }

    @Test fun internetRemote() {
        AndroidKeyStoreStandIn.install()
        StandIns.up(); StandIns.reset()
        val pro = ProStore(app)
        val device = pro.beginPairing("Living room").first
        while (!pro.pollOnce(device)) Unit
        // Switched on in Remote settings: the link code and its QR while the relay's page approves it.
        val screen = Robolectric.buildActivity(RemoteSettingsActivity::class.java).setup()
        val shown = { all(screen.get().window.decorView).filter { it.visibility == View.VISIBLE }.joinToString("\n") { it.text } }
        all(screen.get().window.decorView).first { it.text == "Turn on internet remote" }.performClick()
        val st = RelayState(app)
        // The code is live once its expiry is stored beside it; the screen renders once a second.
        waitFor(shown) { st.liveCode().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(shown(), shown().contains(RemoteCard.grouped(st.liveCode())) && shown().contains("Scan with your phone"))
        // The TV enrolls with its keystore key, and its control channel comes up.
        waitFor(shown) { RelayStandIn.connected() == 1 && st.status() == RelayStatus.CONNECTED }
        assertTrue(RelayStandIn.enabled(CloudStandIn.approveAs))
        // A key from the phone: refused on Remote settings, taken on Home.
        RelayStandIn.key("down")
        waitFor { RelayStandIn.frames.any { it.contains("\"why\":\"screen\"") } }
        Robolectric.buildActivity(HomeActivity::class.java).setup().windowFocusChanged(true)
        RelayStandIn.key("down")
        waitFor { RelayStandIn.frames.any { JSONObject(it).let { j -> j.optString("t") == "ack" && j.optBoolean("ok") } } }
        // Switching off closes the channel.
        screen.resume()
        all(screen.get().window.decorView).first { it.text == "Turn off internet remote" }.performClick()
        waitFor { RelayStandIn.connected() == 0 }
        assertEquals(RelayStatus.OFF, st.status())
    }
}
