package com.melsavo.os

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import org.w3c.dom.Element

// Safety rules for device traffic:
//  * control/content URLs must resolve to the SAME LAN host a device was
//    discovered at (stops a malicious M-SEARCH reply steering the TV at a
//    third party). Ports may legitimately differ.
//  * DIDL-Lite res URLs are only taken when plain http on a LAN host.
//  * fetches are size-capped (MAX_BODY) and time-limited; device XML can't
//    hang or bloat a thread.
//  * SOAP argument escaping prevents envelope injection.
// All device talk is plain HTTP.
class UpnpClient(
    private val ssdpAddress: String = "239.255.255.250",
    private val ssdpPort: Int = 1900,
    private val httpTimeoutMs: Int = 5000,
) {

    /**
     * Same as scan but drops the DiscoveryReport.
     */
    fun discover(kind: UpnpKind, listenMs: Int = 3000): List<UpnpDevice> = scan(kind, listenMs).first

    // Returns devices plus an honest count of what we heard vs what we kept —
    // an empty "no servers found" is meaningless unless you know whether the LAN
    // even answered or we filtered it all out.
    fun scan(kind: UpnpKind, listenMs: Int = 3000, any: Boolean = false): Pair<List<UpnpDevice>, DiscoveryReport> {
        val want = if (kind == UpnpKind.RENDERER) RENDERER else SERVER
        // any = ssdp:all: every responder on the LAN. Replies are not filtered
        // by ST; their device desc is then verified as a MediaServer instead.
        val st = if (any) "ssdp:all" else want
        val msearch = ("M-SEARCH * HTTP/1.1\r\nHOST: $ssdpAddress:$ssdpPort\r\n" +
                "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n").toByteArray()
        // Keyed by location, so duplicate replies (both M-SEARCHes, repeated answers) fetch each
        // description once, in arrival order. The stored type is the search target, not the
        // reply's ST.
        val found = LinkedHashMap<String, Pair<String, String>>() // location -> (usn, type)
        var heard = 0
        var droppedType = 0
        var badLocation = 0
        var fetchFail = 0
        var wrongKind = 0
        DatagramSocket().use { socket ->
            socket.soTimeout = 500
            val group = InetAddress.getByName(ssdpAddress)
            // SSDP is UDP and packets can drop, so the search goes out twice. The resulting
            // duplicate replies collapse in putIfAbsent.
            repeat(2) {
                try {
                    socket.send(DatagramPacket(msearch, msearch.size, group, ssdpPort))
                } catch (_: Exception) {
                }
            }
            val deadline = System.currentTimeMillis() + listenMs
            val rx = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                try {
                    val packet = DatagramPacket(rx, rx.size)
                    socket.receive(packet)
                    // Replies longer than rx (2048 bytes) arrive truncated. rx is reused safely
                    // because String copies the bytes out.
                    val raw = String(packet.data, 0, packet.length)
                    val headers = parseSsdp(raw)
                    val location = headers["LOCATION"]
                    if (location != null) {
                        // Only replies carrying a LOCATION count as heard.
                        heard++
                        when {
                            // Unless searching ssdp:all, the reply must be for the type
                            // we asked about.
                            !any && headers["ST"] != st -> droppedType++
                            !isLanUrl(location) -> badLocation++
                            // ssdp:all answers from many hosts; cap before fetching so a busy
                            // LAN can't make us HTTP-fetch an unbounded number of descriptions.
                            any && found.size >= MAX_ANY -> Unit
                            else -> found.putIfAbsent(location, (headers["USN"] ?: location) to st)
                        }
                    }
                } catch (_: SocketTimeoutException) {
                    // Keep listening until the window closes.
                }
            }
        }
        val devices = found.mapNotNull { (location, reply) ->
            val xml = httpGet(location)
            // A description that fetches but fails to parse is counted under fetchFail too.
            when {
                xml == null -> { fetchFail++; null }
                // ssdp:all may hit anything; only keep ones that really are a MediaServer.
                any && !isMediaServerDesc(xml) -> { wrongKind++; null }
                else -> parseDescription(xml, location, kind, reply.first)
                    .also { if (it == null) fetchFail++ }
            }
        }
        // A server that enumerates but has no ContentDirectory can't be browsed —
        // count it so the outcome reads true (found but not browsable), not a
        // mysterious empty list. Only meaningful for a server scan.
        val noCd = if (kind == UpnpKind.SERVER) devices.count { it.contentDirectoryUrl == null } else 0
        // The last count is browsable devices: all parsed devices minus those without a
        // ContentDirectory.
        return devices to DiscoveryReport(heard, droppedType, badLocation, fetchFail, wrongKind, noCd,
            devices.size - noCd, any)
    }

    // ---- Single-device path ----------------------------------------------
    //
    // probe() runs the flow at one address and reports EVERY step.

    // unicastSearch sends the M-SEARCH straight at one host, which also reaches
    // a device that never sees multicast.
    private fun unicastSearch(host: String, st: String, waitMs: Int): Pair<String, String>? {
        val msearch = ("M-SEARCH * HTTP/1.1\r\nHOST: $host:$ssdpPort\r\n" +
                "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n\r\n").toByteArray()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 300
                val target = InetAddress.getByName(host)
                repeat(2) {
                    try {
                        socket.send(DatagramPacket(msearch, msearch.size, target, ssdpPort))
                    } catch (_: Exception) {
                    }
                }
                val deadline = System.currentTimeMillis() + waitMs
                val rx = ByteArray(2048)
                while (System.currentTimeMillis() < deadline) {
                    try {
                        val packet = DatagramPacket(rx, rx.size)
                        socket.receive(packet)
                        val headers = parseSsdp(String(packet.data, 0, packet.length))
                        val location = headers["LOCATION"] ?: continue
                        // Only trust a reply that explains itself AT this host.
                        if (isLanUrl(location) && sameHost(location, "http://$host/")) {
                            // The first reply whose LOCATION is on the LAN and on this host wins.
                            // Other replies are ignored until the wait ends.
                            return@use location to (headers["USN"] ?: location)
                        }
                    } catch (_: SocketTimeoutException) {
                        // Keep listening until the wait is over.
                    }
                }
                null
            }
        } catch (_: Exception) { null }
    }

    // probe resolves `input` (a LAN IPv4 address or an http URL on one) and
    // walks the flow step by step. Returns a device once its description and
    // ContentDirectory checks pass; otherwise the steps say precisely where it broke.
    fun probe(input: String, searchMs: Int = 3000): ProbeResult {
        val steps = mutableListOf<ProbeStep>()
        val target = parseTarget(input) ?: run {
            steps += ProbeStep("addr", false)
            return ProbeResult(steps, null)
        }
        steps += ProbeStep("addr", true)
        var location: String? = target.url
        var usn: String? = target.url ?: target.host
        if (location == null) {
            val t0 = System.currentTimeMillis()
            // The budget is split between a MediaServer search and an ssdp:all fallback. For
            // example, searchMs 3000 gives up to 1500 ms each, plus receive-timeout slack.
            val hit = unicastSearch(target.host, SERVER, (searchMs / 2))
                ?: unicastSearch(target.host, "ssdp:all", (searchMs / 2))
            if (hit == null) {
                steps += ProbeStep("reply", false)
                return ProbeResult(steps, null)
            }
            steps += ProbeStep("reply", true, ms = (System.currentTimeMillis() - t0).toInt())
            location = hit.first
            usn = hit.second
        }
        val t1 = System.currentTimeMillis()
        // location is non-null here: it is either the typed URL or the reply's LOCATION.
        val xml = httpGet(location!!)
        // usn is non-null here: it is either target.url ?: target.host or the reply's USN or
        // location.
        val dev = xml?.let { parseDescription(it, location, UpnpKind.SERVER, usn!!) }
        if (xml == null || dev == null) {
            steps += ProbeStep("desc", false)
            return ProbeResult(steps, null)
        }
        steps += ProbeStep("desc", true, ms = (System.currentTimeMillis() - t1).toInt())
        // A parsed description still fails here unless it is a MediaServer offering
        // ContentDirectory and its CD URL passed the host check.
        if (!isMediaServerDesc(xml) || dev.contentDirectoryUrl == null) {
            steps += ProbeStep("cd", false)
            return ProbeResult(steps, null)
        }
        steps += ProbeStep("cd", true)
        val t2 = System.currentTimeMillis()
        val page = browse(dev, "0", 0, 100)
        // n carries the total on success, otherwise the fault code.
        steps += ProbeStep("browse", page.ok, n = page.value?.total ?: page.code,
            ms = (System.currentTimeMillis() - t2).toInt())
        return ProbeResult(steps, dev)
    }

    // ---- Bounded HTTP -----------------------------------------------------

    // Fetch device description / DIDL with a size cap; null on failure/oversize.
    private fun httpGet(u: String): ByteArray? = try {
        val con = URL(u).openConnection() as HttpURLConnection
        con.connectTimeout = httpTimeoutMs
        con.readTimeout = httpTimeoutMs
        // Don't follow redirects — a 30x could leave the LAN.
        con.instanceFollowRedirects = false
        // Any non-200 status returns null, including redirects, since they are not followed.
        if (con.responseCode == 200) readCapped(con.inputStream) else null
    } catch (_: Exception) { null }

    private fun readCapped(ins: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        ins.use {
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The cap is checked after each chunk. A body of exactly MAX_BODY bytes is
                // accepted, and reading stops at the first chunk past it.
                if (out.size() > MAX_BODY) return null
            }
        }
        return out.toByteArray()
    }

    // ---- SOAP core --------------------------------------------------------

    // POST a SOAP action; returns response-arg locals on 2xx, otherwise the UPnP
    // fault (or HTTP status) in `message`.
    fun soap(controlUrl: String, service: String, action: String,
             args: List<Pair<String, String>>): UpnpResult<Map<String, String>> {
        if (!isLanUrl(controlUrl)) return UpnpResult.bad("Control address is not on the local network")
        val body = buildString {
            append("""<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"""")
            append(""" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>""")
            // Only argument values go through esc. The action, service and argument names are
            // inserted as-is, so callers pass fixed names.
            append("<u:$action xmlns:u=\"$service\">")
            for ((k, v) in args) append("<$k>${esc(v)}</$k>")
            append("</u:$action></s:Body></s:Envelope>")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        return try {
            val con = URL(controlUrl).openConnection() as HttpURLConnection
            con.connectTimeout = httpTimeoutMs
            con.readTimeout = httpTimeoutMs
            con.instanceFollowRedirects = false
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            con.setRequestProperty("SOAPACTION", "\"$service#$action\"")
            con.outputStream.use { it.write(bytes) }
            val code = con.responseCode
            // If a failed request has no error stream, only the HTTP status is reported.
            val stream = if (code in 200..299) con.inputStream else con.errorStream
                ?: return UpnpResult.bad("HTTP $code")
            val xml = readCapped(stream) ?: return UpnpResult.bad("Response too large")
            if (code in 200..299) {
                val resp = secureDoc(xml).documentElement
                // The first element inside Body is the action's response element (e.g.
                // u:BrowseResponse). Its children are the output arguments.
                val respEl = child(resp, "Body")?.let { b ->
                    generateSequence(b.firstChild) { it.nextSibling }
                        .firstOrNull { it.nodeType == org.w3c.dom.Node.ELEMENT_NODE } as? Element
                }
                val out = HashMap<String, String>()
                respEl?.let { e ->
                    generateSequence(e.firstChild) { it.nextSibling }
                        .forEach { n ->
                            if (n.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                                val el = n as Element
                                // Strip namespace prefix; keep local tag.
                                out[el.tagName.substringAfter(':')] = el.textContent
                            }
                        }
                }
                UpnpResult.good(out)
            } else {
                // SOAP fault → <detail><UPnPError><errorCode>/<errorDescription>.
                val err = try {
                    val doc = secureDoc(xml)
                    val fault = child(doc.documentElement, "Body")?.let { child(it, "Fault") }
                    fault?.let { child(it, "detail") }?.let { child(it, "UPnPError") }
                } catch (_: Exception) { null }
                val faultCode = err?.let { text(it, "errorCode") }?.toIntOrNull()
                val desc = err?.let { text(it, "errorDescription") }
                // This produces, for example, "Invalid Action (401)". Without a parsable UPnP
                // errorCode, only "HTTP <status>" is given.
                UpnpResult.bad(if (faultCode != null) "${desc ?: "Device error"} ($faultCode)" else "HTTP $code",
                    faultCode)
            }
        } catch (e: Exception) {
            // Only the exception class name reaches the message.
            UpnpResult.bad("Could not reach the device: ${e.javaClass.simpleName}")
        }
    }

    // ---- AVTransport (out) ----------------------------------------------

    // missing() is a missing-service result whose type is inferred from the caller
    // (bad() is generic), so it's `return missing()` in whichever command needs it.
    private fun <T> missing(what: String): UpnpResult<T> =
        UpnpResult.bad("This device does not offer $what")

    fun setUri(d: UpnpDevice, uri: String, title: String): UpnpResult<Unit> {
        val c = d.avTransportUrl ?: return missing("playback control")
        // The current-URI metadata is a DIDL-Lite doc.
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(title)}</dc:title>" +
                "<upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>"
        return unit(soap(c, AVT, "SetAVTransportURI",
            listOf("InstanceID" to "0", "CurrentURI" to uri, "CurrentURIMetaData" to didl)))
    }
    fun play(d: UpnpDevice): UpnpResult<Unit> = d.avTransportUrl?.let {
        unit(soap(it, AVT, "Play", listOf("InstanceID" to "0", "Speed" to "1")))
    } ?: missing("playback control")
    fun pause(d: UpnpDevice): UpnpResult<Unit> = d.avTransportUrl?.let {
        unit(soap(it, AVT, "Pause", listOf("InstanceID" to "0")))
    } ?: missing("playback control")
    fun stop(d: UpnpDevice): UpnpResult<Unit> = d.avTransportUrl?.let {
        unit(soap(it, AVT, "Stop", listOf("InstanceID" to "0")))
    } ?: missing("playback control")
    // target is an H:MM:SS time.
    fun seek(d: UpnpDevice, target: String): UpnpResult<Unit> {
        // Hours take one or two digits and minutes and seconds exactly two; their ranges are not
        // checked. "0:01:30" passes and "1:5:00" fails.
        if (!Regex("""\d{1,2}:\d{2}:\d{2}""").matches(target)) return UpnpResult.bad("Bad time")
        return d.avTransportUrl?.let {
            unit(soap(it, AVT, "Seek", listOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to target)))
        } ?: missing("seek")
    }

    // ---- RenderingControl (volume) --------------------------------------

    fun setVolume(d: UpnpDevice, v: Int): UpnpResult<Unit> = d.renderingControlUrl?.let {
        unit(soap(it, RC, "SetVolume", listOf("InstanceID" to "0", "Channel" to "Master",
            "DesiredVolume" to v.coerceIn(0, 100).toString())))
    } ?: missing("volume control")
    fun setMute(d: UpnpDevice, mute: Boolean): UpnpResult<Unit> = d.renderingControlUrl?.let {
        unit(soap(it, RC, "SetMute", listOf("InstanceID" to "0", "Channel" to "Master",
            "DesiredMute" to if (mute) "1" else "0")))
    } ?: missing("mute")

    fun getVolume(d: UpnpDevice): UpnpResult<Int> {
        val c = d.renderingControlUrl ?: return missing("volume control")
        val r = soap(c, RC, "GetVolume", listOf("InstanceID" to "0", "Channel" to "Master"))
        if (!r.ok) return UpnpResult.bad(r.message, r.code)
        // An ok result always carries a map; a missing or non-numeric CurrentVolume is reported as
        // unexpected.
        val v = r.value!!["CurrentVolume"]?.trim()?.toIntOrNull()
            ?: return UpnpResult.bad("Unexpected reply")
        return UpnpResult.good(v)
    }

    // ---- ContentDirectory (browse) out ----------------------------------

    fun browse(d: UpnpDevice, objectId: String, start: Int = 0, count: Int = 100): UpnpResult<UpnpPage> {
        val c = d.contentDirectoryUrl ?: return missing("browsing")
        val r = soap(c, CD, "Browse", listOf(
            "ObjectID" to objectId,
            "BrowseFlag" to "BrowseDirectChildren",
            "Filter" to "*",
            "StartingIndex" to start.toString(),
            "RequestedCount" to count.toString(),
            "SortCriteria" to ""))
        if (!r.ok) return UpnpResult.bad(r.message, r.code)
        return try {
            // A missing Result becomes "", which the XML parser rejects. That lands in the catch
            // as an unreadable listing.
            val didl = r.value!!["Result"] ?: ""
            val items = parseDidl(didl)
            // Without TotalMatches, the total falls back to this page's item count.
            val total = r.value["TotalMatches"]?.trim()?.toIntOrNull() ?: items.size
            UpnpResult.good(UpnpPage(items, total))
        } catch (_: Exception) {
            UpnpResult.bad("Unreadable folder listing")
        }
    }

    /**
     * The response arguments are discarded; only success or the fault is kept.
     */
    private fun unit(r: UpnpResult<Map<String, String>>): UpnpResult<Unit> =
        if (r.ok) UpnpResult.good(Unit) else UpnpResult.bad(r.message, r.code)

    companion object {
        const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val CD = "urn:schemas-upnp-org:service:ContentDirectory:1"
        const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"
        const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val SERVER = "urn:schemas-upnp-org:device:MediaServer:1"
        const val MAX_BODY = 2_000_000
        private const val MAX_ANY = 16

        // ---- SOAP escaping & LAN / safety helpers ----------------------------

        private val ipv4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        // Escape text for embedding inside a SOAP envelope (XML entity-safe).
        fun esc(s: String): String = buildString {
            // Characters below 0x20 other than \n and \t are dropped, including \r, because XML
            // 1.0 cannot carry them. For example, "A&B" becomes "A&amp;B".
            for (c in s) when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> if (c.code >= 0x20 || c == '\n' || c == '\t') append(c)
            }
        }

        // SSRF / trust guard: only plain http, and only a host that resolves to a
        // site-local, link-local or loopback address, so a malicious device
        // description can't point us at cloud metadata or a third party.
        fun isLanUrl(u: String): Boolean = try {
            val url = URL(u)
            url.protocol == "http" && InetAddress.getByName(url.host).let {
                it.isSiteLocalAddress || it.isLinkLocalAddress || it.isLoopbackAddress
            }
        } catch (_: Exception) { false }

        // The only XML parser for device replies: DOCTYPE disabled, entity
        // expansion refused — XXE/billion-laughs defence for a LAN attacker.
        private fun secureDoc(xml: ByteArray): org.w3c.dom.Document {
            val f = javax.xml.parsers.DocumentBuilderFactory.newInstance()
            // Parsing is namespace-unaware, so tagName keeps any prefix ("s:Body"). That is why
            // the helpers below compare by substringAfter(':').
            f.isNamespaceAware = false
            try {
                // If DOCTYPE can't be refused, parsing fails outright rather than going ahead.
                // Every caller of secureDoc catches the exception.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (_: Exception) { throw IllegalStateException("XML parser cannot disable DOCTYPE") }
            // These two are best-effort: an unsupported feature is ignored, since DOCTYPE is
            // already refused above.
            try { f.setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Exception) {}
            try { f.setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Exception) {}
            f.isXIncludeAware = false
            f.isExpandEntityReferences = false
            return f.newDocumentBuilder().parse(ByteArrayInputStream(xml))
        }

        // ---- Namespace-tolerant XML helpers ----------------------------------

        // First direct element child by local name (namespace-prefix agnostic).
        private fun child(parent: Element, tag: String): Element? = run {
            var p = parent.firstChild
            while (p != null) {
                if (p.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                    val e = p as Element
                    // substringAfter returns the whole name when there is no colon, so both
                    // "s:Body" and "Body" match "Body".
                    if (e.tagName.substringAfter(':') == tag) return e
                }
                p = p.nextSibling
            }
            null
        }

        private fun text(parent: Element, tag: String): String? = child(parent, tag)?.textContent?.trim()

        private fun kids(parent: Element, tag: String): List<Element> {
            val out = mutableListOf<Element>()
            var p = parent.firstChild
            while (p != null) {
                if (p.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                    val e = p as Element
                    if (e.tagName.substringAfter(':') == tag) out.add(e)
                }
                p = p.nextSibling
            }
            return out
        }

        fun parseSsdp(raw: String): Map<String, String> {
            val out = HashMap<String, String>()
            for (line in raw.split("\r\n", "\n").drop(1)) {
                val i = line.indexOf(':')
                if (i > 0) out[line.substring(0, i).trim().uppercase()] = line.substring(i + 1).trim()
            }
            return out
        }

        // A device found at one host can't hand us a service rooted at another.
        // Only the host is compared — ports may differ.
        private fun sameHost(a: String, b: String): Boolean = try {
            URL(a).host == URL(b).host
        } catch (_: Exception) { false }

        // Parse a device description. `location` is the URL the description was
        // fetched from; it scopes which hosts the resolved endpoints may point at.
        fun parseDescription(xml: ByteArray, location: String, kind: UpnpKind, usn: String): UpnpDevice? = try {
            val doc = secureDoc(xml)
            val root = doc.documentElement
            val dev = child(root, "device") ?: return null
            // A blank URLBase is treated as absent, so the fetch location is used.
            val base = text(root, "URLBase")?.ifBlank { null } ?: location
            var av: String? = null
            var rc: String? = null
            var cd: String? = null

            fun abs(url: String?): String? {
                if (url == null) return null
                val resolved = try { URL(URL(base), url).toString() } catch (_: Exception) { null }
                return resolved?.takeIf { isLanUrl(it) && sameHost(it, location) }
            }

            fun walk(d: Element) {
                child(d, "serviceList")?.let { sl ->
                    for (svc in kids(sl, "service")) {
                        val type = text(svc, "serviceType") ?: continue
                        val ctrl = abs(text(svc, "controlURL"))
                        when (type) {
                            // The first service of each type wins, searched depth-first from the
                            // root device into embedded ones. A matching service whose controlURL
                            // failed the check yields null, and a later one can still fill the
                            // slot.
                            AVT -> av = av ?: ctrl
                            RC -> rc = rc ?: ctrl
                            CD -> cd = cd ?: ctrl
                        }
                    }
                }
                child(d, "deviceList")?.let { dl -> kids(dl, "device").forEach { walk(it) } }
            }
            walk(dev)
            // The friendly name is capped at 80 characters and falls back to the location.
            UpnpDevice(kind, usn, location, text(dev, "friendlyName")?.take(80) ?: location, av, rc, cd)
        } catch (_: Exception) { null }

        // Verify an ssdp:all responder is really a media server before we trust it:
        // its root device (or an embedded one) must be a MediaServer that actually
        // offers a ContentDirectory service — i.e. genuinely browsable. Anything
        // else is rejected.
        fun isMediaServerDesc(xml: ByteArray): Boolean = try {
            fun has(d: Element): Boolean {
                val t = text(d, "deviceType") ?: ""
                // Any MediaServer version is accepted by prefix, but the service check below needs
                // exactly ContentDirectory:1.
                if (t.startsWith("urn:schemas-upnp-org:device:MediaServer:")) {
                    // It must offer ContentDirectory to be browsable at all.
                    val offersCd = child(d, "serviceList")?.let { sl ->
                        kids(sl, "service").any { text(it, "serviceType") == CD }
                    } ?: false
                    if (offersCd) return true
                }
                return child(d, "deviceList")?.let { dl -> kids(dl, "device").any { has(it) } } ?: false
            }
            // A description with no root device element is rejected.
            secureDoc(xml).documentElement.let { child(it, "device") }?.let { has(it) } ?: false
        } catch (_: Exception) { false }

        // ---- Manual target ---------------------------------------------------

        // Normalise what the user typed into a LAN target: a bare IPv4
        // (192.168.1.31) or an http URL whose host is one
        // (http://192.168.1.31:49152/upnp/<uuid>.xml). Hostnames / anything off
        // the LAN are refused.
        fun parseTarget(input: String): ProbeTarget? {
            val s = input.trim()
            // Empty, over 200 characters or containing whitespace is refused before any URL
            // parsing.
            if (s.isEmpty() || s.length > 200 || s.any { it.isWhitespace() }) return null
            return try {
                when {
                    s.startsWith("http://", ignoreCase = true) -> {
                        val host = URL(s).host ?: return null
                        // The URL's host must be an IPv4 literal; names are refused even if they
                        // resolve on the LAN.
                        if (ipv4.matches(host) && isLanUrl(s)) ProbeTarget(host, s) else null
                    }
                    // A bare address carries no URL, so probe falls back to unicast search.
                    ipv4.matches(s) && isLanUrl("http://$s/") -> ProbeTarget(s, null)
                    else -> null
                }
            } catch (_: Exception) { null }
        }

        // ---- DIDL-Lite parse -------------------------------------------------

        fun parseDidl(didl: String): List<UpnpItem> {
            val doc = secureDoc(didl.toByteArray(Charsets.UTF_8))
            val root = doc.documentElement
            val out = mutableListOf<UpnpItem>()
            // Containers first, then items.
            for (c in kids(root, "container")) {
                // Containers are listed before items regardless of their order in the document. A
                // missing id attribute gives "".
                out.add(UpnpItem(c.getAttribute("id"), text(c, "title") ?: "", true, null, null))
            }
            for (it in kids(root, "item")) {
                // First plain-http LAN res URL, if any; https / external ones are skipped.
                val res = kids(it, "res").firstOrNull { r ->
                    val u = r.textContent.trim()
                    u.startsWith("http://") && isLanUrl(u)
                }
                // protocolInfo "http-get:*:video/mp4:*" yields "video/mp4". A missing attribute or
                // fewer than three fields yields null.
                val mime = res?.getAttribute("protocolInfo")?.split(":")?.getOrNull(2)
                out.add(UpnpItem(it.getAttribute("id"), text(it, "title") ?: "",
                    false, res?.textContent?.trim(), mime))
            }
            return out
        }
    }
}
