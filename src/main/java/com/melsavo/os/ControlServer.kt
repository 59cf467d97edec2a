/*
 * Runs an HTTP server that takes remote-control requests from paired phones and the pairing
 * ceremony that creates those pairings. serve() screens each request by transfer encoding, origin
 * address, path and method, and hands /pair6/ paths to pair6(). Other POSTs are authenticated by
 * the X-Id header, a timestamp within one minute and a sealed body that must open, then checked
 * against a nonce cache before being dispatched by URI to the CommandSink and the settings and
 * theme helpers. openPairing() and closePairing() decide whether /pair6/ requests are served, and
 * a background thread renews the offered code while pairing stays open. The failure count, lockout
 * time and nonce cache are shared by all server threads.
 */
package com.melsavo.os

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.security.SecureRandom
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN remote-control API: encrypted commands from paired phones plus the
 * /pair6 pairing endpoints.
 */
class ControlServer(
    private val ctx: Context,
    port: Int,
    private val store: PairStore,
    private val sink: CommandSink,
    private val lanOnly: Boolean = true,
    private val proGate: (ProFeature) -> Boolean = { true },
) : NanoHTTPD(port) {

    companion object {
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes, the cap for image uploads; readBody accepts up to 64
         * bytes more than this before the routes apply their own size checks.
         */
        const val MAX_BODY = 8 * 1024 * 1024
    }

    /** Pairing ceremony state behind the /pair6 endpoints. */
    val pair6 = Pair6Tv(File(ctx.filesDir, "pair6.state"))

    /** Opens pairing and renews the pairing window every 100 s until
     *  closePairing() is called. */
    @Synchronized
    fun openPairing() {
        // A repeated open while already open returns here, so it starts no second thread and
        // offers no new code.
        if (pairingOpen) return
        pairingOpen = true
        renewWindow()
        // The new thread captures this generation as g; both this line and closePairing bump
        // refreshGen, so any earlier thread stops matching.
        val g = ++refreshGen
        // The thread is a daemon so it does not keep the process alive; it sleeps first because
        // renewWindow has just run above.
        refresher = Thread {
            while (true) {
                // An interrupt only cuts the sleep short; the loop then re-checks under the lock
                // whether it should keep going.
                try { Thread.sleep(100_000) } catch (_: InterruptedException) {}
                // The generation check stops an older refresher from a previous open/close/open
                // cycle. Only the thread whose g matches refreshGen keeps renewing, so two threads
                // never renew the window together. The renewal runs under the same lock, so a
                // closePairing cannot slip in between the check and the new window.
                val alive = synchronized(this) { (pairingOpen && g == refreshGen).also { if (it) renewWindow() } }
                // A thread that fails the check ends, so after closePairing the old thread exits
                // at its next wake-up, within 100 s.
                if (!alive) return@Thread
            }
        }.apply { isDaemon = true; start() }
    }

    /** Closes pairing and clears the offered code. */
    @Synchronized
    fun closePairing() {
        // Taking the same lock as openPairing and the refresher's check means no renewal can land
        // after these fields are cleared.
        pairingOpen = false
        // Example: open sets gen 1, close sets 2, a reopen sets 3; the first thread wakes with g =
        // 1, sees 3 and exits even though pairingOpen is true again.
        refreshGen++
        pair6Code = null
        pair6Qr = null
        pendingName = null
    }

    // Called only while holding this object's lock, from openPairing and from the refresher's
    // synchronized block; a refusal clears both fields so no earlier code stays on offer.
    private fun renewWindow() {
        try {
            val (code, qr) = pair6.openWindow()
            pair6Code = code
            pair6Qr = qr
        } catch (_: Pair6.Refuse) {
            pair6Code = null
            pair6Qr = null
        }
    }

    // Counts authentication failures from any phone since the last success; it changes only inside
    // synchronized(this).
    private var fails = 0
    // Volatile because serve reads it without the lock when checking for a lockout.
    @Volatile private var lockedUntil = 0L
    // Keys are the phone id followed by the nonce hex, values are when the request arrived; it is
    // guarded by its own lock rather than this object's.
    private val seen = LinkedHashMap<String, Long>() // nonce replay cache
    private val rnd = SecureRandom()

    /** Fired after a successful new pairing with the device label. */
    var onPaired: ((String) -> Unit)? = null
    /** Name from the pair/start that armed the current window, applied to the
     *  stored entry once the ceremony completes. */
    @Volatile var pendingName: String? = null
    /** The code and QR currently offered for pairing. */
    @Volatile var pair6Code: String? = null
    @Volatile var pair6Qr: String? = null
    /** Room state: true from openPairing() until closePairing(). */
    @Volatile var pairingOpen = false
    // Changed only under this object's lock, in openPairing and closePairing.
    private var refreshGen = 0
    private var refresher: Thread? = null

    // Builds an unsealed JSON error with ok false, used where no phone key applies: before
    // authentication and on the pairing endpoints.
    private fun plain(st: Response.IStatus, m: String): Response =
        NanoHTTPD.newFixedLengthResponse(st, "application/json", JSONObject().put("ok", false).put("error", m).toString())

    // Sends the bytes with an exact length; sealed replies go out through here.
    private fun bin(st: Response.IStatus, b: ByteArray): Response =
        NanoHTTPD.newFixedLengthResponse(st, "application/octet-stream", ByteArrayInputStream(b), b.size.toLong())

    // Uses status 429 if NanoHTTPD's status table has it, otherwise 403.
    private fun tooMany(): Response =
        plain(Response.Status.lookup(429) ?: Response.Status.FORBIDDEN, "locked, try later")

    // Fills n bytes from the SecureRandom and renders them with Proto.hex.
    private fun hexRand(n: Int): String = ByteArray(n).also { rnd.nextBytes(it) }.let { Proto.hex(it) }

    /** Read the raw body. A missing/invalid Content-Length counts as 0 bytes;
     *  an out-of-range length or a body that ends early gives null. Called on
     *  every path (including early refusals) so an unread body does not
     *  desync the next request on a keep-alive connection. */
    private fun readBody(s: IHTTPSession): ByteArray? {
        // NanoHTTPD stores header names in lower case; a missing or non-numeric length such as
        // "abc" reads no body.
        val len = s.headers["content-length"]?.toIntOrNull() ?: 0
        // The limit is 8,388,608 + 64 = 8,388,672; a declared 8,388,673 returns null before
        // reading anything.
        if (len < 0 || len > MAX_BODY + 64) return null
        val b = ByteArray(len)
        var got = 0
        while (got < len) {
            // read may return fewer bytes than asked for, so the loop continues until len; -1
            // means the stream ended early.
            val n = s.inputStream.read(b, got, len - got)
            if (n < 0) return null
            got += n
        }
        return b
    }

    override fun serve(session: IHTTPSession): Response {
        // Chunked transfer-encoding with Content-Length: 0 would skip body
        // reading (and break keep-alive framing).
        if (session.headers["transfer-encoding"] != null) {
            return plain(Response.Status.BAD_REQUEST, "chunked bodies are not supported")
                .apply { addHeader("connection", "close") }
        }
        // A missing remote address is checked as an empty string; the body is drained before the
        // refusal.
        if (lanOnly && !WallpaperReceiver.isPrivate(session.remoteIpAddress ?: "")) {
            readBody(session)
            return plain(Response.Status.FORBIDDEN, "forbidden")
        }
        // Taken once and reused for the timestamp window, lockout, nonce ages and pairing calls in
        // this request.
        val now = System.currentTimeMillis()
        // Health check; answered for any method.
        if (session.uri == "/ping") {
            readBody(session)
            // Answered in plain text without authentication.
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "infinity-tv")
        }
        if (session.method != Method.POST) {
            readBody(session)
            return plain(Response.Status.METHOD_NOT_ALLOWED, "method")
        }
        // Pairing paths are routed before the lockout check, so a command lockout does not block
        // pairing; pair6 reads the body itself.
        if (session.uri.startsWith("/pair6/")) return pair6(session, now)
        // Old pairing endpoints: drain the body and tell the phone to update.
        if (session.uri.startsWith("/pair/")) {
            readBody(session)
            return plain(Response.Status.FORBIDDEN, "pairing changed - update the phone app")
        }
        // While locked every command request is refused, even one with valid credentials.
        if (now < lockedUntil) { readBody(session); return tooMany() }
        // A bad body returns 400 here without touching the failure count.
        val raw = readBody(session) ?: return plain(Response.Status.BAD_REQUEST, "bad body")
        val id = session.headers["x-id"] ?: ""
        // A missing or non-numeric timestamp becomes 0, which lies outside the 60 s window for any
        // current clock.
        val ts = session.headers["x-ts"]?.toLongOrNull() ?: 0L
        val p = store.find(id)
        val body: ByteArray? =
            if (p != null && kotlin.math.abs(now - ts) <= 60_000)
                Proto.open(Proto.reqKey(p.key), Proto.reqAad(session.method.name, session.uri, ts, id), raw)
            else null
        // Unknown id, stale timestamp and a body that fails to open all get the same 401 and count
        // once; the tenth such failure sets a 60 s lockout and restarts the count at zero.
        if (p == null || body == null) {
            // Server threads share the count, so it changes under the server's lock.
            synchronized(this) { fails++; if (fails >= 10) { lockedUntil = now + 60_000; fails = 0 } }
            return plain(Response.Status.UNAUTHORIZED, "not paired or not authentic")
        }
        // The nonce comes from the raw sealed bytes and also binds the reply below.
        val nh = Proto.nonceHex(raw)
        synchronized(seen) {
            // A ts up to 60 s ahead still passes the window until 120 s after first receipt, which
            // matches this prune age, so a nonce is held as long as its request could be accepted.
            seen.entries.removeAll { now - it.value > 120_000 }
            // A replay is refused without counting as a failure or resetting the count.
            if (seen.containsKey(id + nh)) return plain(Response.Status.UNAUTHORIZED, "replay")
            seen[id + nh] = now
        }
        // Reached only after authentication and the replay check both pass.
        synchronized(this) { fails = 0 }

        // Seals with the phone's response key and the label "RES|" plus the request nonce.
        fun reply(st: Response.IStatus, obj: JSONObject): Response =
            bin(st, Proto.seal(Proto.resKey(p.key), "RES|$nh", obj.toString().toByteArray(Charsets.UTF_8)))

        // Missing keys and explicit JSON null both give null, while a present string, even an
        // empty one, is kept.
        fun JSONObject.optNullableString(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null

        return when (session.uri) {
            // Removes the requesting phone's own pairing.
            "/unpair" -> { store.remove(id); reply(Response.Status.OK, JSONObject().put("ok", true)) }
            "/me" -> reply(Response.Status.OK, JSONObject().put("ok", true).put("name", p.name))
            "/playlist" -> {
                val j = try { JSONObject(String(body)) }
                        catch (e: Exception) { return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "json")) }
                // Exactly one of url/text must be given.
                val url = j.optString("url").ifEmpty { null }
                val text = j.optString("text").ifEmpty { null }
                // An empty string counts as absent, so both empty or both given gives 400.
                if ((url == null) == (text == null))
                    return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "send exactly one of url or text"))
                // The URL is capped at 2000 characters.
                val r = sink.setPlaylist(url?.take(2000), text)
                // ok is true only when the sink's result text starts with "ok".
                reply(Response.Status.OK, JSONObject().put("ok", r.startsWith("ok")).put("result", r))
            }
            "/channels" -> {
                // Unparseable JSON falls back to an empty object, giving q "", fav false and limit
                // 200.
                val j = try { JSONObject(String(body)) } catch (e: Exception) { JSONObject() }
                // Example: limit 1000 becomes 300 and limit 0 becomes 1; the query keeps at most
                // 60 characters.
                val (total, arr) = sink.channels(
                    j.optString("q").take(60),
                    j.optBoolean("fav", false),
                    j.optInt("limit", 200).coerceIn(1, 300),
                )
                when {
                    // A negative total means failure: -1 reports the app as not installed, any
                    // other negative as failing to open.
                    total < 0 -> reply(Response.Status.OK, JSONObject().put("ok", false)
                        .put("result", if (total == -1) "infinity iptv is not installed" else "could not open infinity iptv"))
                    else -> reply(Response.Status.OK, JSONObject().put("ok", true)
                        .put("total", total).put("channels", JSONArray(arr)))
                }
            }
            "/settings" -> {
                val j = try { JSONObject(String(body)) } catch (e: Exception) { JSONObject() }
                // A change is applied only when "k" is present; the snapshot is taken afterwards,
                // so both replies carry the current settings.
                val err = if (j.has("k")) RemoteSettings.apply(ctx, j.optString("k"), j.optString("v")) else null
                val snap = RemoteSettings.snapshot(ctx)
                if (err != null) reply(Response.Status.BAD_REQUEST, snap.put("ok", false).put("error", err))
                else reply(Response.Status.OK, snap.put("ok", true))
            }
            "/matchessummary" -> {
                // This raw is the sink's summary text and shadows the request body of the same
                // name.
                val raw = sink.matchesSummary()
                if (raw == null) reply(Response.Status.OK, JSONObject().put("ok", false).put("error", "unavailable"))
                else {
                    // The fixtures are parsed and then summarised, and the summary string is
                    // parsed again so it nests as a JSON object.
                    val fixtures = MatchesFixtures.parse(raw)
                    reply(
                        Response.Status.OK,
                        JSONObject().put("ok", true)
                            .put("summary", JSONObject(MatchesFixtures.summaryJson(fixtures))),
                    )
                }
            }
            "/cmd" -> {
                val j = try { JSONObject(String(body)) }
                        catch (e: Exception) { return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "json")) }
                // An unknown "a" gives null and a 400; a known "a" with an unknown "c" gives
                // "unknown command", sent as 200 with ok false.
                val r = when (j.optString("a")) {
                    "launch" -> sink.launch(j.optString("pkg"), j.optString("pin").ifEmpty { null })
                    "key" -> sink.key(j.optString("k"))
                    "volume" -> sink.volume(j.optString("d"))
                    "ptr" -> sink.pointer(
                        j.optString("t"),
                        // Per-packet pointer deltas are clamped to ±400.
                        j.optDouble("dx", 0.0).toFloat().coerceIn(-400f, 400f),
                        j.optDouble("dy", 0.0).toFloat().coerceIn(-400f, 400f),
                    )
                    "iptv" -> sink.iptv(j.optString("c").take(16), j.optString("id").ifEmpty { null }?.take(32), j.optString("pin").ifEmpty { null }?.take(12), j.optString("t").ifEmpty { null }?.take(64))
                    "play" -> sink.playChannel(j.optString("id").take(32), j.optString("pin").ifEmpty { null }?.take(12))
                    "cleaner" -> if (j.optString("c") == "clean_now") sink.cleanNow() else "unknown command"
                    "matches" -> if (j.optString("c") == "open_picker") sink.openMatchesPicker() else "unknown command"
                    else -> null
                }
                if (r == null) reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "unknown action"))
                else reply(Response.Status.OK, JSONObject().put("ok", r == "ok").put("result", r))
            }
            "/customthemeimage" -> when {
                // Removal (empty body) needs no Pro; uploading does.
                body.isEmpty() -> {
                    CustomTheme.removeImage(ctx)
                    WallpaperReceiver.onApplied?.invoke()
                    reply(Response.Status.OK, JSONObject().put("ok", true))
                }
                // Pro status is read from ProStore on each request, after the empty-body removal
                // case.
                !ProStore(ctx).has(ProFeature.Customization) ->
                    reply(Response.Status.FORBIDDEN, JSONObject().put("ok", false).put("error", "pro_required"))
                body.size > MAX_BODY ->
                    reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "image too large (max 8 MB)"))
                else -> {
                    val err = CustomTheme.saveImage(ctx, body)
                    if (err != null) reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", err))
                    else {
                        WallpaperReceiver.onApplied?.invoke()
                        reply(Response.Status.OK, JSONObject().put("ok", true))
                    }
                }
            }
            "/customtheme" -> when {
                !ProStore(ctx).has(ProFeature.Customization) ->
                    reply(Response.Status.FORBIDDEN, JSONObject().put("ok", false).put("error", "pro_required"))
                // The theme JSON is capped at 4096 bytes.
                body.size > 4096 ->
                    reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "too_large"))
                else -> {
                    val err = CustomTheme.save(ctx, String(body))
                    if (err != null) reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", err))
                    else reply(Response.Status.OK, JSONObject().put("ok", true))
                }
            }
            "/iptvlist" -> {
                val j = sink.iptvList()
                if (j == null) reply(Response.Status.OK, JSONObject().put("ok", false).put("error", "unavailable"))
                else reply(Response.Status.OK, JSONObject().put("ok", true).put("channels", try { JSONArray(j) } catch (e: Exception) { JSONArray() }))
            }
            "/cityedit" -> {
                val j = try { JSONObject(String(body)) }
                        catch (e: Exception) { return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "json")) }
                // The sink's object is sent as is with status 200, whatever its own ok value.
                reply(Response.Status.OK, sink.cityEdit(j) ?: JSONObject().put("ok", false).put("error", "unavailable"))
            }
            "/matchesedit" -> {
                val j = try { JSONObject(String(body)) }
                        catch (e: Exception) { return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "json")) }
                reply(Response.Status.OK, sink.matchesEdit(j) ?: JSONObject().put("ok", false).put("error", "unavailable"))
            }
            "/apps" -> {
                // Each pair from the sink becomes an object with its first value as label and its
                // second as pkg.
                val arr = JSONArray(sink.apps().map { JSONObject().put("label", it.first).put("pkg", it.second) })
                reply(Response.Status.OK, JSONObject().put("ok", true).put("apps", arr))
            }
            "/addsource" -> {
                val j = try { JSONObject(String(body)) }
                        catch (e: Exception) { return reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "json")) }
                // The kind is cut to 8 characters and the result text to 60 characters.
                val r = sink.addSource(j.optString("k").take(8), j.optNullableString("f1"), j.optNullableString("f2"), j.optNullableString("f3"))
                reply(Response.Status.OK, JSONObject().put("ok", r == "ok").put("result", r.take(60)))
            }
            "/wallpaper" -> when {
                // This upload checks only the size cap before saving.
                body.size > MAX_BODY ->
                    reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", "image too large (max 8 MB)"))
                else -> {
                    val err = WallpaperReceiver.saveImage(ctx, body)
                    if (err != null) reply(Response.Status.BAD_REQUEST, JSONObject().put("ok", false).put("error", err))
                    else {
                        WallpaperReceiver.onApplied?.invoke()
                        reply(Response.Status.OK, JSONObject().put("ok", true))
                    }
                }
            }
            else -> reply(Response.Status.NOT_FOUND, JSONObject().put("ok", false).put("error", "not found"))
        }
    }

    /**
     * Pairing ceremony endpoints under /pair6/; only served while pairing is
     * open.
     */
    private fun pair6(session: IHTTPSession, now: Long): Response {
        // Drain the body even when refusing: leaving it unread would make the
        // next request on a kept-alive socket parse the body bytes as its
        // request line.
        if (!pairingOpen) { readBody(session); return plain(Response.Status.FORBIDDEN, "pairing is not open on the TV") }
        // The body is read only after the open check, and a bad length gives 400.
        val raw = readBody(session) ?: return plain(Response.Status.BAD_REQUEST, "bad body")
        val j = try { JSONObject(String(raw)) } catch (e: Exception) { return plain(Response.Status.BAD_REQUEST, "json") }
        fun ok(obj: JSONObject): Response =
            newFixedLengthResponse(Response.Status.OK, "application/json", obj.put("ok", true).toString())
        // Reads hex from "d"; a missing key or bad hex gives null, which the steps below answer
        // with 400 "d".
        fun data(obj: JSONObject): ByteArray? = try { Proto.unhex(obj.getString("d")) } catch (e: Exception) { null }
        return when (session.uri) {
            "/pair6/start" -> {
                // Other protocol versions are told to update; the optional
                // name labels the pairing.
                if (!j.has("v") || j.optInt("v", -1) != Pair6.VERSION) {
                    // A missing "v" or any other version gets the update message.
                    return plain(Response.Status.FORBIDDEN, "pairing changed - update the phone app")
                }
                // The name is limited to 40 characters and a blank name becomes "Phone". It is set
                // only once start() accepts, so a refused start leaves the pairing phone's name.
                try {
                    // The session number from start is returned to the phone.
                    val sn = pair6.start(j.optString("mode"), now)
                    pendingName = j.optString("name").take(40).ifBlank { "Phone" }
                    ok(JSONObject().put("v", Pair6.VERSION).put("sn", sn))
                } catch (e: Pair6.Refuse) {
                    // Refusal messages map to replies: locked and cooldown give the lockout reply,
                    // busy gives 409, mode gives 400, anything else reads as pairing not open.
                    when (e.message) {
                        "locked", "cooldown" ->
                            tooMany()
                        "busy" ->
                            plain(Response.Status.CONFLICT, "another phone is pairing, wait a moment")
                        "mode" ->
                            plain(Response.Status.BAD_REQUEST, "mode")
                        else -> plain(Response.Status.FORBIDDEN, "pairing is not open on the TV")
                    }
                }
            }
            "/pair6/r1" -> try {
                // r1 and r2 return bytes that go back hex-encoded; a refusal gives 409 with its
                // message, or the step name when the message is null.
                ok(JSONObject().put("d", Proto.hex(pair6.r1(data(j) ?: return plain(Response.Status.BAD_REQUEST, "d"), now))))
            } catch (e: Pair6.Refuse) { plain(Response.Status.CONFLICT, "pairing failed: ${e.message ?: "r1"}") }
            "/pair6/r2" -> try {
                ok(JSONObject().put("d", Proto.hex(pair6.r2(data(j) ?: return plain(Response.Status.BAD_REQUEST, "d"), now))))
            } catch (e: Pair6.Refuse) { plain(Response.Status.CONFLICT, "pairing failed: ${e.message ?: "r2"}") }
            "/pair6/r3" -> try {
                pair6.r3(data(j) ?: return plain(Response.Status.BAD_REQUEST, "d"), now)
                // The key is read only after r3 accepts; no key gives 409.
                val k = pair6.getKey() ?: return plain(Response.Status.CONFLICT, "pairing failed")
                // The new phone id is 8 random bytes from the TV, not taken from the request.
                val nid = hexRand(8)
                val name = pendingName ?: "Phone"
                // add() refuses once the paired-phone limit is reached.
                if (!store.add(Paired(nid, name, k, now))) {
                    return plain(Response.Status.CONFLICT, "too many paired phones (max 5), remove one on the TV")
                }
                // Cleared only after the store accepts, so a refusal at the phone limit keeps the
                // name.
                pendingName = null
                // The callback runs on the server thread before the reply is sent.
                onPaired?.invoke(name)
                ok(JSONObject().put("id", nid))
            } catch (e: Pair6.Refuse) { plain(Response.Status.CONFLICT, "pairing failed: ${e.message ?: "r3"}") }
            "/pair6/cancel" -> {
                // Cancels the named session, or none named when "sn" is empty.
                pair6.cancel(j.optString("sn").ifEmpty { null })
                // Cancel answers ok whatever cancel did.
                ok(JSONObject())
            }
            "/pair6/r3tv" -> try {
                // r3tv uses no request data, though the body must still parse as JSON above.
                ok(JSONObject().put("d", Proto.hex(pair6.r3tv(now))))
            } catch (e: Pair6.Refuse) { plain(Response.Status.CONFLICT, "pairing failed: ${e.message ?: "r3tv"}") }
            else -> plain(Response.Status.NOT_FOUND, "not found")
        }
    }
}
