// Stand-in for a UPnP / DLNA media server on the local network, all on 127.0.0.1: it answers
// SSDP M-SEARCH on its own UDP port (point UpnpClient's ssdpAddress and ssdpPort at it, e.g.
// through DlnaActivity.clientFactory), serves its device description, a ContentDirectory whose
// Browse pages through the folder tree it is given, and the files themselves over HTTP.
package com.melsavo.os.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class StubMediaServer(private val name: String, private val root: Entry) : NanoHTTPD("127.0.0.1", 0) {
    /** A folder (kids) or a file (mime and body); ids are unique, the root's is "0". */
    class Entry(val id: String, val title: String, val mime: String? = null, val body: ByteArray? = null,
                val kids: List<Entry> = emptyList())

    private val ssdp = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val ssdpPort: Int get() = ssdp.localPort

    init {
        start(SOCKET_READ_TIMEOUT, true)
        thread(isDaemon = true, name = "stub-ssdp") {
            val buf = ByteArray(2048)
            while (!ssdp.isClosed) try {
                val p = DatagramPacket(buf, buf.size)
                ssdp.receive(p)
                val msg = String(p.data, 0, p.length)
                val st = Regex("(?im)^ST:\\s*(\\S+)").find(msg)?.groupValues?.get(1) ?: continue
                if (!msg.startsWith("M-SEARCH") || (st != "ssdp:all" && st != SERVER)) continue
                val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: $SERVER\r\n" +
                    "USN: uuid:stub-media::$SERVER\r\nLOCATION: http://127.0.0.1:$listeningPort/desc.xml\r\n\r\n").toByteArray()
                ssdp.send(DatagramPacket(reply, reply.size, p.socketAddress))
            } catch (_: Exception) { }
        }
    }

    override fun stop() { ssdp.close(); super.stop() }

    private fun find(e: Entry, id: String): Entry? =
        if (e.id == id) e else e.kids.firstNotNullOfOrNull { find(it, id) }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    override fun serve(s: IHTTPSession): Response = when {
        s.uri == "/desc.xml" -> xml("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
            "<deviceType>$SERVER</deviceType><friendlyName>${esc(name)}</friendlyName><serviceList><service>" +
            "<serviceType>$CD</serviceType><controlURL>/cd</controlURL></service></serviceList></device></root>")
        s.uri == "/cd" && s.method == Method.POST -> browse(s)
        s.uri.startsWith("/media/") -> find(root, s.uri.removePrefix("/media/"))?.takeIf { it.body != null }?.let { e ->
            newFixedLengthResponse(Response.Status.OK, e.mime, ByteArrayInputStream(e.body), e.body!!.size.toLong())
        } ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
    }

    private fun browse(s: IHTTPSession): Response {
        val len = s.headers["content-length"]?.toInt() ?: 0
        val body = ByteArray(len).also { var n = 0; while (n < len) n += s.inputStream.read(it, n, len - n) }.toString(Charsets.UTF_8)
        fun arg(k: String) = Regex("<$k>([^<]*)</$k>").find(body)?.groupValues?.get(1).orEmpty()
        val folder = find(root, arg("ObjectID")) ?: return xml(FAULT, Response.Status.INTERNAL_ERROR)
        val start = arg("StartingIndex").toIntOrNull() ?: 0
        val count = arg("RequestedCount").toIntOrNull()?.takeIf { it > 0 } ?: folder.kids.size
        val page = folder.kids.drop(start).take(count)
        val didl = StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
        for (e in page) {
            if (e.body == null) didl.append("<container id=\"${esc(e.id)}\" parentID=\"${esc(folder.id)}\"><dc:title>${esc(e.title)}</dc:title></container>")
            else didl.append("<item id=\"${esc(e.id)}\" parentID=\"${esc(folder.id)}\"><dc:title>${esc(e.title)}</dc:title>" +
                "<res protocolInfo=\"http-get:*:${e.mime}:*\">http://127.0.0.1:$listeningPort/media/${esc(e.id)}</res></item>")
        }
        didl.append("</DIDL-Lite>")
        return xml("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<u:BrowseResponse xmlns:u=\"$CD\"><Result>${esc(didl.toString())}</Result><NumberReturned>${page.size}</NumberReturned>" +
            "<TotalMatches>${folder.kids.size}</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>")
    }

    private fun xml(x: String, status: Response.Status = Response.Status.OK) =
        newFixedLengthResponse(status, "text/xml; charset=\"utf-8\"", x)

    companion object {
        const val SERVER = "urn:schemas-upnp-org:device:MediaServer:1"
        const val CD = "urn:schemas-upnp-org:service:ContentDirectory:1"
        private const val FAULT = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
            "<s:Fault><detail><UPnPError><errorCode>701</errorCode><errorDescription>No such object</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"
    }
}
