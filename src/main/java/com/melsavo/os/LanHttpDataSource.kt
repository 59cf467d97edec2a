package com.melsavo.os

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// An HTTP data source that only talks to LAN addresses given as IP literals
// (IPv4, or bracketed IPv6) accepted by UpnpClient.isLanUrl. Redirects are not
// followed, so a response can never move the connection to another host.
class LanHttpDataSource : BaseDataSource(true) {

    private var conn: HttpURLConnection? = null
    private var input: InputStream? = null
    private var current: Uri? = null
    private var remaining: Long = -1
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        val url = dataSpec.uri.toString()
        if (!allowed(url)) throw IOException("address not allowed")
        transferInitializing(dataSpec)
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false // a redirect ends in the non-2xx error below
            connectTimeout = 8000; readTimeout = 15000
            setRequestProperty("Accept-Encoding", "identity")
            if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                val end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) (dataSpec.position + dataSpec.length - 1).toString() else ""
                setRequestProperty("Range", "bytes=" + dataSpec.position + "-" + end)
            }
        }
        val code = try { c.responseCode } catch (e: IOException) { c.disconnect(); throw e }
        if (code !in 200..299) { c.disconnect(); throw IOException("HTTP $code") }
        val stream = try { c.inputStream } catch (e: IOException) { c.disconnect(); throw e }
        conn = c; input = stream; current = dataSpec.uri
        // Servers that ignore Range answer 200 with the whole body; skip ahead
        // to the requested offset, stopping early at end of stream.
        var skipped = 0L
        if (code == 200 && dataSpec.position > 0) {
            while (skipped < dataSpec.position) {
                val n = stream.skip(dataSpec.position - skipped)
                if (n > 0) { skipped += n; continue }
                if (stream.read() < 0) break
                skipped++
            }
        }
        val cl = c.contentLengthLong
        remaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            cl >= 0 -> if (code == 206) cl else (cl - skipped).coerceAtLeast(0)
            else -> C.LENGTH_UNSET.toLong()
        }
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val want = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(length.toLong(), remaining).toInt()
        val n = input?.read(buffer, offset, want) ?: -1
        if (n < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = current

    override fun close() {
        try { input?.close() } catch (_: IOException) {}
        conn?.disconnect()
        input = null; conn = null; current = null
        if (opened) { opened = false; transferEnded() }
    }

    companion object {
        private val V4 = Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")

        fun allowed(u: String): Boolean {
            val host = try { URL(u).host } catch (e: Exception) { return false }
            // Only IP literals are accepted, and only when they are LAN addresses.
            return (V4.matches(host) || (host.startsWith("[") && host.endsWith("]")))
                && UpnpClient.isLanUrl(u)
        }
    }
}
