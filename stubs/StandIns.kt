// Stands in for the servers the app calls (the harness): one HTTPS and WebSocket server on this JVM's own
// loopback address, port 443, answering for every stand-in host by the request's Host header. The JDK's
// hosts file (jdk.net.hosts.file, set in pom.xml) points those host names at that address, and the test
// JVM trusts the stand-ins' certificate (javax.net.ssl.trustStore); pom.xml makes both at build time, and
// keeps Robolectric's Conscrypt out of the JVM's providers, since the JDK's TLS fails to start behind it.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoWSD
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.Random
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** One stand-in server: answers the requests for its host(s). */
interface StandIn {
    fun serve(c: Call): Response
    /** Forget what earlier requests stored. */
    fun reset() {}
}

/** One request, read for the stand-ins. */
class Call(val s: IHTTPSession) {
    val method: String = s.method.name
    val path: String = s.uri
    val host: String = s.headers["host"]?.substringBefore(':')?.lowercase() ?: ""
    fun q(k: String): String? = s.parameters[k]?.firstOrNull()
    val bearer: String? = s.headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    val body: JSONObject by lazy {
        val n = s.headers["content-length"]?.toIntOrNull() ?: 0
        val b = ByteArray(n); var got = 0
        while (got < n) { val r = s.inputStream.read(b, got, n - got); if (r < 0) break; got += r }
        try { JSONObject(String(b, 0, got, Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
    }
}

object StandIns {
    /** Each stand-in by the host names it answers for. */
    private val byHost: Map<String, StandIn> by lazy { mapOf(
        "cloud.example" to CloudStandIn,
        "relay.example" to RelayStandIn,
        "remote.tvrelay.example" to RelayStandIn,
        "themes.example" to ThemesStandIn,
        "updates.example" to UpdatesStandIn,
        "weather-proxy.example" to WeatherStandIn,
        "nominatim.openstreetmap.org" to NominatimStandIn,
        "www.gstatic.com" to SpeedStandIn,
        "speed.cloudflare.com" to SpeedStandIn,
    ) }

    /** The loopback address this JVM's stand-ins listen on, once [up]. */
    @Volatile var address: String? = null; private set
    private var server: Server? = null

    /** Starts every stand-in once per JVM (per Robolectric sandbox; later calls do nothing) and points
     *  their host names at them. */
    @Synchronized fun up() {
        if (server != null) return
        val dir = File(System.getProperty("jdk.net.hosts.file") ?: error("jdk.net.hosts.file is not set")).parentFile
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "server.p12")).use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // Several test JVMs may run on this machine at once, each wanting port 443: each takes its own
        // loopback address, drawn until one is free.
        val rnd = Random()
        var last: Exception? = null
        for (i in 0 until 40) {
            val a = "127.${1 + rnd.nextInt(254)}.${rnd.nextInt(256)}.${1 + rnd.nextInt(254)}"
            val s = Server(a)
            s.makeSecure(ssl.serverSocketFactory, arrayOf("TLSv1.3", "TLSv1.2"))
            // A socket idle for a minute is closed; the relay client pings every 25 s.
            try { s.start(60_000, true) } catch (e: Exception) { last = e; continue }
            writeHosts(File(System.getProperty("jdk.net.hosts.file")), a)
            address = a; server = s
            return
        }
        throw IllegalStateException("no free loopback address for the stand-ins", last)
    }

    /** Forgets what every stand-in stored (accounts, settings, relay links, ...). */
    fun reset() { byHost.values.toSet().forEach { it.reset() } }

    /** Rewrites the hosts file: its other lines stay, every stand-in host maps to [addr]. The JDK
     *  reads the file again at each lookup; the swap is atomic so a lookup never sees half a file. */
    private fun writeHosts(f: File, addr: String) {
        val names = byHost.keys
        val keep = if (f.exists()) f.readLines().filter { l -> l.isNotBlank() && l.trim().split(Regex("\\s+")).drop(1).none { it in names } } else listOf("127.0.0.1 localhost")
        val tmp = File(f.parentFile, f.name + "." + ProcessHandle.current().pid())
        tmp.writeText((keep + "$addr ${names.joinToString(" ")}").joinToString("\n", postfix = "\n"))
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private class Server(addr: String) : NanoWSD(addr, 443) {
        // The relay's control channel is the one WebSocket.
        override fun serve(session: IHTTPSession): Response {
            val c = Call(session)
            if (session.headers["upgrade"].equals("websocket", true) && (byHost[c.host] != RelayStandIn || c.path != "/api/remote/tv"))
                return error(404, "not_found")
            return super.serve(session)
        }

        override fun openWebSocket(handshake: IHTTPSession): WebSocket = RelayStandIn.socket(handshake)

        override fun serveHttp(session: IHTTPSession): Response {
            val c = Call(session)
            val si = byHost[c.host] ?: return error(404, "no_such_host")
            return try { si.serve(c) } catch (e: Exception) { error(500, "stand_in_failed") }
        }
    }

    private val PASS = "stand-ins".toCharArray()

    // ---- small helpers the stand-ins share ----

    /** The file [name] in stubs/. */
    fun file(name: String) = File(System.getProperty("stubs.dir") ?: "stubs", name)

    /** The rows of a tab-separated data file in stubs/, leaving out blank and '#' lines. */
    fun rows(name: String): List<List<String>> =
        file(name).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    fun status(code: Int): Response.IStatus = Response.Status.lookup(code) ?: object : Response.IStatus {
        override fun getDescription() = "$code Status"
        override fun getRequestStatus() = code
    }

    fun json(o: JSONObject, code: Int = 200): Response =
        NanoHTTPD.newFixedLengthResponse(status(code), "application/json", o.toString())
    fun json(a: JSONArray): Response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", a.toString())
    fun error(code: Int, err: String): Response = json(JSONObject().put("error", err), code)
    fun bytes(b: ByteArray, mime: String): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, b.inputStream(), b.size.toLong())
    fun stream(ins: InputStream, n: Long, mime: String): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, ins, n)

    /** Great-circle distance in km. */
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).let { it * it } + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
