package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Bounded, decoded, cached team-crest images. Only URLs accepted by
 * MatchesFeed.crestUrl are fetched. Every resource bound is fixed + enforced:
 * 64 KiB bytes, ≤2048 px input, 512 px decode target, 3 s connect / 5 s read,
 * ≤200 files, in-memory map (ConcurrentHashMap), negative cache 10 min.
 * Cache files are SHA-256 keyed under filesDir/crests, written via
 * tmp + rename, swept to ≤200.
 */
object CrestFetch {
    const val MAX_BYTES = 65_536
    const val TARGET = 512
    const val MAX_IN = 2048
    const val CONNECT_MS = 3000
    const val READ_MS = 5000
    const val MAX_FILES = 200
    const val NEGATIVE_MS = 600_000L

    class Deps(
        val open: (String) -> HttpURLConnection,
        val dir: File,
        val now: () -> Long = { System.currentTimeMillis() },
    )

    private val mem = ConcurrentHashMap<String, Bitmap>()
    private val bad = ConcurrentHashMap<String, Long>()

    /** Test hook: drop process caches between scenarios. */
    fun resetForTest() { mem.clear(); bad.clear() }

    fun deps(ctx: Context) = Deps(
        open = { u ->
            (URL(u).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                // Redirects are not followed, so a 3xx response fails the 200 check and only the
                // vetted URL is ever contacted.
                instanceFollowRedirects = false
                useCaches = false
            }
        },
        dir = File(ctx.applicationContext.filesDir, "crests"),
    )

    private fun sha(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Hashing gives a fixed-length name with no path characters taken from the URL.
     */
    private fun file(d: Deps, url: String) = File(d.dir, "c-${sha(url)}.bin")

    private fun decode(bytes: ByteArray): Bitmap? = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0 ||
            o.outWidth > MAX_IN || o.outHeight > MAX_IN) null
        else {
            var s = 1
            // Halve while both edges stay at or above TARGET after halving. Example: 2048x2048
            // gives s=4 and a 512x512 bitmap, while 1000x1000 keeps s=1.
            while (o.outWidth / (s * 2) >= TARGET && o.outHeight / (s * 2) >= TARGET) s *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = s },
            )
        }
    } catch (t: Throwable) { null }

    /**
     * Size-capped download. Aborts (returns null) once MAX_BYTES+1 bytes are
     * received or on a non-200 response — never buffers unbounded.
     */
    private fun read(conn: HttpURLConnection): ByteArray? = try {
        if (conn.responseCode != 200) null
        else {
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            conn.inputStream.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    total += n
                    // The chunk that crosses the cap is counted but never written, so the check
                    // below rejects the whole body.
                    if (total > MAX_BYTES) break  // abort: over the size cap
                    out.write(buf, 0, n)
                }
            }
            if (total > MAX_BYTES) null else out.toByteArray()
        }
    } catch (e: Exception) { null } finally { conn.disconnect() }

    /** No network: in-memory map or cache file only. */
    fun cached(d: Deps, url: String): Bitmap? {
        // Rejected URLs never touch memory, disk or network.
        MatchesFeed.crestUrl(url) ?: return null
        mem[url]?.let { return it }
        val f = file(d, url)
        return try {
            // Empty or oversized files are never decoded.
            if (f.isFile && f.length() in 1..MAX_BYTES.toLong())
                decode(f.readBytes())?.also { mem[url] = it }
            else null
        } catch (e: Exception) { null }
    }

    /**
     * Blocking fetch (call on a worker thread). Null = no crest. A failed
     * download or decode negatively caches the URL for 10 min.
     */
    fun get(d: Deps, url: String): Bitmap? {
        MatchesFeed.crestUrl(url) ?: return null
        mem[url]?.let { return it }
        val now = d.now()
        // A failure blocks retries only while now is within [stamp, stamp+10 min). A clock set
        // back before the stamp also allows a retry.
        bad[url]?.let { if (now in it..<(it + NEGATIVE_MS)) return null }
        cached(d, url)?.let { return it }
        val bytes = try { d.open(url).let(::read) } catch (e: Exception) { null }
        val bmp = bytes?.let(::decode)
        if (bytes == null || bmp == null) { bad[url] = now; return null }
        mem[url] = bmp
        publish(d, url, bytes)
        return bmp
    }

    private fun publish(deps: Deps, url: String, bytes: ByteArray) {
        var tmp: File? = null
        try {
            deps.dir.mkdirs()
            tmp = File.createTempFile("tmp-", ".part", deps.dir)
            tmp.writeBytes(bytes)
            // If the rename fails, the finally block removes the temp file.
            if (tmp.renameTo(file(deps, url))) tmp = null  // renamed: nothing left to remove
            val files = deps.dir.listFiles { f ->
                f.name.startsWith("c-") && f.name.endsWith(".bin") } ?: emptyArray()
            // Evicts the oldest by lastModified until MAX_FILES remain. The filter skips in-flight
            // "tmp-" files.
            if (files.size > MAX_FILES) files.sortedBy { it.lastModified() }
                .take(files.size - MAX_FILES).forEach { it.delete() }
        } catch (e: Exception) { /* caching is best-effort */ }
        finally { tmp?.delete() }
    }
}
