package com.melsavo.os

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.SoftReference
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Embedded HTTP server: ping at /ping, image upload at POST /wallpaper.
 */
class WallpaperReceiver(private val ctx: Context, port: Int = 0, private val lanOnly: Boolean = true) : NanoHTTPD(port) {

    /** Pairing code the phone must echo in the `X-Pair-Code` header for uploads. */
    val code: String = String.format(Locale.ROOT, "%06d", SecureRandom().nextInt(1_000_000))
    /**
     * Consecutive wrong pairing codes; reset by a correct code or when a lockout starts.
     */
    private var fails = 0
    private var lockedUntil = 0L

    private fun txt(s: Response.IStatus, m: String) = newFixedLengthResponse(s, "text/plain", m)

    /**
     * Checks run in a fixed order: address gate, ping, route, lockout, code, length, body. A
     * locked-out client is refused before its code is compared, so guesses during lockout never
     * reach the comparison.
     */
    override fun serve(s: IHTTPSession): Response {
        // LAN-only gate: private, loopback and link-local addresses only.
        if (lanOnly) {
            if (!isPrivate(s.remoteIpAddress ?: "")) return txt(Response.Status.FORBIDDEN, "forbidden")
        }
        if (s.uri == "/ping") return txt(Response.Status.OK, "infinity-tv")
        if (s.uri != "/wallpaper" || s.method != Method.POST)
            return txt(Response.Status.NOT_FOUND, "not found")
        // Rate limiter: 5 bad pairs -> 60s lockout. Each request runs on its own thread, so the
        // count and the lockout are read and changed under one lock.
        val now = System.currentTimeMillis()
        synchronized(this) {
            // Falls back to FORBIDDEN when the status table has no 429 entry.
            if (now < lockedUntil) return txt(Response.Status.lookup(429) ?: Response.Status.FORBIDDEN, "too many attempts")
            // A missing header becomes an empty array, which never matches the six-digit code.
            // MessageDigest.isEqual does not stop at the first differing byte.
            val sent = s.headers["x-pair-code"].orEmpty().toByteArray(Charsets.UTF_8)
            val want = code.toByteArray(Charsets.UTF_8)
            if (!MessageDigest.isEqual(sent, want)) {
                // Example: the fifth wrong code at time t locks uploads until t + 60000 ms and
                // restarts the count at zero.
                fails++
                if (fails >= 5) {
                    lockedUntil = now + 60_000
                    fails = 0
                }
                return txt(Response.Status.UNAUTHORIZED, "wrong code")
            }
            fails = 0
        }
        // Content-Length is required because the buffer is sized from it before any byte is read.
        val len = s.headers["content-length"]?.toIntOrNull()
            ?: return txt(Response.Status.BAD_REQUEST, "length required")
        // Bounds are checked before allocating, so the buffer never exceeds MAX_BYTES.
        if (len <= 0 || len > MAX_BYTES) return txt(Response.Status.BAD_REQUEST, "image too large (max 8 MB)")
        val buf = ByteArray(len)
        var got = 0
        val input = s.inputStream
        // A read may return fewer bytes than asked, so loop until the buffer is full or the stream
        // ends.
        while (got < len) {
            val n = input.read(buf, got, len - got)
            if (n < 0) break
            got += n
        }
        // A short body is rejected, so a truncated image is never decoded or saved.
        if (got != len) return txt(Response.Status.BAD_REQUEST, "incomplete")
        val err = saveImage(ctx, buf)
        if (err != null) return txt(Response.Status.BAD_REQUEST, err)
        onApplied?.invoke()
        return txt(Response.Status.OK, "ok")
    }

    companion object {
        /** Upload ceiling. */
        const val MAX_BYTES = 8 * 1024 * 1024

        /** Called on the HTTP thread after an image is stored. */
        var onApplied: (() -> Unit)? = null

        /** The saved custom wallpaper — one file only. */
        fun file(ctx: Context) = File(ctx.filesDir, "wallpaper.jpg")

        /**
         * Read and written under the companion lock in load, clear and saveImage.
         */
        private var cache: SoftReference<Bitmap>? = null
        private var cacheKey: String? = null

        /** Power-of-two subsample keeping the bitmap ≥ the target screen. */
        fun sampleFor(w: Int, h: Int, sw: Int, sh: Int): Int {
            var s = 1
            // Non-positive screen dimensions mean no subsampling.
            if (sw <= 0 || sh <= 0) return 1
            // Example: 4000x3000 for a 1920x1080 screen gives 2, because at 4 the width of 1000
            // falls below 1920.
            while (w / (s * 2) >= sw && h / (s * 2) >= sh) s *= 2
            return s
        }

        /** Decode the custom wallpaper sampled to the SCREEN (+ 565 on Lite
         *  devices). Cached by path+mtime+size+screen+lite so repeat
         *  calls are free; a SoftReference lets the GC reclaim it under memory
         *  pressure (a stale entry just re-decodes). @Synchronized — the HTTP
         *  server thread and the main thread both touch the cache. Callers NEVER
         *  recycle what this returns. */
        @Synchronized
        fun load(ctx: Context): Bitmap? {
            val f = file(ctx); if (!f.exists()) return null
            val dm = ctx.resources.displayMetrics
            // The lite flag is part of the key, so toggling it re-decodes in the other pixel
            // format.
            val key = "${f.path}|${f.lastModified()}|${f.length()}|${dm.widthPixels}x${dm.heightPixels}|${UiPrefs.lite(ctx)}"
            // A recycled bitmap is never handed out, even when the key matches.
            cache?.get()?.let { if (it.isRecycled == false && key == cacheKey) return it }
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, o)
            if (o.outWidth <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleFor(o.outWidth, o.outHeight, dm.widthPixels, dm.heightPixels)
                if (UiPrefs.lite(ctx)) inPreferredConfig = Bitmap.Config.RGB_565
            }
            // The cache changes only on a successful decode.
            return BitmapFactory.decodeFile(f.path, opts)?.also {
                cacheKey = key; cache = SoftReference(it)
            }
        }

        /** Delete the saved wallpaper and drop the cached bitmap. */
        @Synchronized
        fun clear(ctx: Context) {
            file(ctx).delete(); cacheKey = null; cache = null
        }

        /**
         * Any parse failure counts as not private.
         */
        fun isPrivate(ip: String): Boolean {
            return try {
                val a = InetAddress.getByName(ip)
                a.isSiteLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Store the image flat: JPEG, the single wallpaper.jpg, subsampled
         * until it fits 2560x1440. Null on success, an error string otherwise.
         */
        @Synchronized
        fun saveImage(ctx: Context, data: ByteArray): String? {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            if (opts.outWidth <= 0) return "not an image"
            var sample = 1
            // Example: 5000x3000 needs 4, giving 1250x750. At 2 the height of 1500 still exceeds
            // 1440.
            while (opts.outWidth / sample > 2560 || opts.outHeight / sample > 1440) sample *= 2
            val decode = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, decode) ?: return "not an image"
            FileOutputStream(file(ctx)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Dropping the cache forces the next load to decode the new file.
            cacheKey = null; cache = null
            CustomTheme.setActiveBg(ctx, false)
            return null
        }
    }
}
