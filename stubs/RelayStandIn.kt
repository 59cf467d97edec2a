// Stands in for the internet remote relay, relay.example and remote.tvrelay.example (CloudRelayNet, RelayConfig):
// a server that commands other machines, so a plain stand-in. Its calls take the cloud.example access token
// (CloudStandIn) as the account. link-start gives a code and the account's uid; link-status reads pending until
// its first poll, then approved with a one-shot ticket and the account; enroll takes that ticket and the TV's key;
// toggle switches the TV on or off; challenge gives a fresh nonce; link-self enrolls without a code and gives the
// uid. The WebSocket at /api/remote/tv accepts RelayProto's subprotocols, greets with "H1 <nonce>", answers "ping"
// with "pong", keeps what the TV sends in [frames], and sends the TV the frames a test asks for ([key], [send]).
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoWSD.WebSocket
import fi.iki.elonen.NanoWSD.WebSocketFrame
import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

object RelayStandIn : StandIn {
    private class Link(val code: String) { var polled = false; var ticket: String? = null }
    private class Tv(var pub: String, var enabled: Boolean)

    private val uids = HashMap<String, String>()
    private val links = HashMap<String, Link>()
    private val tvs = HashMap<String, Tv>()
    private val nonces = HashSet<String>()
    private val rnd = SecureRandom()
    private val socks = CopyOnWriteArrayList<Sock>()
    /** Every text frame the TVs sent on the WebSocket, in order. */
    val frames = CopyOnWriteArrayList<String>()

    @Synchronized override fun reset() {
        uids.clear(); links.clear(); tvs.clear(); nonces.clear(); frames.clear()
        socks.forEach { try { it.close(WebSocketFrame.CloseCode.GoingAway, "reset", false) } catch (_: Exception) {} }
        socks.clear()
    }

    private fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    @Synchronized override fun serve(c: Call): Response {
        val path = c.path.removePrefix("/api/remote/tv/")
        if (c.method != "POST" || path == c.path) return StandIns.error(404, "not_found")
        if (path == "challenge") {
            val n = hex(16)
            nonces.add(n)
            return StandIns.json(JSONObject().put("nonce", n))
        }
        val acct = CloudStandIn.accountOf(c.bearer) ?: return StandIns.error(401, "unauthorized")
        val uid = uids.getOrPut(acct) { "u" + hex(8) }
        return when (path) {
            "link-start" -> {
                val l = Link((1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString(""))
                links[acct] = l
                StandIns.json(JSONObject().put("code", l.code).put("uid", uid).put("ttl", 300))
            }
            "link-status" -> {
                val l = links[acct] ?: return StandIns.json(JSONObject().put("state", "none"))
                if (!l.polled) { l.polled = true; return StandIns.json(JSONObject().put("state", "pending")) }
                if (l.ticket == null) l.ticket = hex(16)
                StandIns.json(JSONObject().put("state", "approved").put("ticket", l.ticket).put("account", acct))
            }
            "enroll" -> {
                val l = links[acct]
                if (l?.ticket == null || l.ticket != c.body.optString("ticket")) return StandIns.error(400, "bad_ticket")
                links.remove(acct)
                tvs[acct] = Tv(c.body.optString("pub"), false)
                StandIns.json(JSONObject().put("ok", true))
            }
            "link-self" -> {
                if (tvs.containsKey(acct)) return StandIns.error(409, "already_enrolled")
                tvs[acct] = Tv(c.body.optString("pub"), true)
                StandIns.json(JSONObject().put("ok", true).put("enabled", true).put("uid", uid))
            }
            "toggle" -> {
                val tv = tvs[acct] ?: return StandIns.error(404, "not_enrolled")
                tv.enabled = c.body.optBoolean("enabled")
                StandIns.json(JSONObject().put("ok", true).put("enabled", tv.enabled))
            }
            else -> StandIns.error(404, "not_found")
        }
    }

    /** Whether [acct]'s TV is enrolled and switched on. */
    @Synchronized fun enabled(acct: String): Boolean = tvs[acct]?.enabled == true

    /** The TV's socket, offered "itv.v1, tv.<cred>": its session nonce is the cred's challenge nonce. */
    fun socket(h: IHTTPSession): WebSocket {
        val offered = h.headers["sec-websocket-protocol"]?.split(',')?.map { it.trim() } ?: emptyList()
        val cred = offered.firstOrNull { it.startsWith("tv.") }?.removePrefix("tv.")
        val n = try { JSONObject(String(Base64.getUrlDecoder().decode(cred), Charsets.UTF_8)).optString("n") } catch (e: Exception) { "" }
        return Sock(h, synchronized(this) { if (nonces.remove(n)) n else hex(16) })
    }

    /** Sends every connected TV the key [k] ("ok", "up", "vup", ...) as an R1 frame. */
    fun key(k: String) = send("R1", k)

    /** Sends every connected TV a [verb] frame (A1, P1, Q1 or R1) with its next counter and [payload]. */
    fun send(verb: String, payload: String) = socks.forEach { it.send("$verb ${it.nonce} ${it.cc++} $payload") }

    /** How many TVs hold the socket open. */
    fun connected(): Int = socks.size

    private class Sock(h: IHTTPSession, val nonce: String) : WebSocket(h) {
        var cc = 0L
        override fun onOpen() { socks.add(this); send("H1 $nonce") }
        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, initiatedByRemote: Boolean) { socks.remove(this) }
        override fun onMessage(m: WebSocketFrame) {
            val t = m.textPayload
            if (t == "ping") send("pong") else frames.add(t)
        }
        override fun onPong(pong: WebSocketFrame?) {}
        override fun onException(e: IOException?) { socks.remove(this) }
    }
}
