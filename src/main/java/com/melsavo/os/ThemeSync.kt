package com.melsavo.os

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the theme catalog and its background images. A pass never retries a failed image;
 * the failure is recorded as that theme's state instead.
 */
object ThemeSync {
    const val HOST = "themes.example"
    const val URL_THEMES = "https://$HOST/v1/themes"
    private const val RETRY_MS = 60_000L
    private const val EVERY_MS = 15 * 60_000L

    /**
     * Set only under the lock in refresh, so one pass runs at a time; it is cleared without the
     * lock when the pass ends.
     */
    @Volatile private var running = false

    private fun catalog(ctx: Context) = ctx.applicationContext.getSharedPreferences("theme_catalog", Context.MODE_PRIVATE)
    private fun state(ctx: Context) = ctx.applicationContext.getSharedPreferences("theme_img_state", Context.MODE_PRIVATE)

    /**
     * The rev is part of the key, so a new revision of a theme starts with no recorded state.
     */
    private fun key(t: RemoteTheme) = "${t.id}_${t.rev}"
    private fun set(ctx: Context, t: RemoteTheme, s: String) {
        state(ctx).edit().putString(key(t), s).putLong("${key(t)}@", System.currentTimeMillis()).apply()
    }
    private fun at(ctx: Context, t: RemoteTheme) = state(ctx).getLong("${key(t)}@", 0L)

    /** Image state of [t]; a "loading" mark older than 90 s reads as "interrupted". */
    fun state(ctx: Context, t: RemoteTheme): String? {
        val s = state(ctx).getString(key(t), null) ?: return null
        // A pass that stops before writing a result leaves "loading" behind; after 90 s that mark
        // no longer blocks a retry.
        if (s == "loading" && System.currentTimeMillis() - at(ctx, t) > 90_000L) return "interrupted"
        return s
    }

    // Told on the main thread with a theme id, or "" when a pass ends.
    @Volatile var listener: ((String) -> Unit)? = null
    private fun tell(id: String) {
        Handler(Looper.getMainLooper()).post { listener?.invoke(id) }
    }

    private class Fail(val code: String) : Exception(code)

    /** Fetches [url] over HTTPS from [HOST] only, capping the body at [maxBytes] while reading. */
    private fun get(url: String, maxBytes: Int): ByteArray {
        val c = URL(url)
        if (c.protocol != "https" || c.host != HOST) throw Fail("host")
        val conn = (c.openConnection() as HttpURLConnection).apply {
            // Redirects are off so the host check above also holds for the response; a 3xx fails
            // as "http3xx".
            connectTimeout = 8_000; readTimeout = 10_000; instanceFollowRedirects = false
        }
        try {
            val code = conn.responseCode
            if (code != 200) throw Fail("http$code")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            val stream = conn.inputStream
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Checked after each chunk, so at most maxBytes plus one 8 KiB buffer is held
                // before failing.
                if (out.size() > maxBytes) throw Fail("big")
            }
            return out.toByteArray()
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A timeout, for example, is recorded as "net:SocketTimeoutException".
     */
    private fun code(e: Throwable) = if (e is Fail) e.code else "net:" + e.javaClass.simpleName

    private fun selectedId(ctx: Context): String? =
        try { ThemeStore(ctx).effective(ctx).id } catch (e: Exception) { null }

    // True when the selected theme has a background that is neither on disk nor recently attempted.
    private fun selectedNeedsPicture(ctx: Context): Boolean {
        val theme = ThemeCatalog.cached(ctx).firstOrNull { it.id == selectedId(ctx) } ?: return false
        if (theme.bgUrl == null) return false
        if (ThemeCatalog.bgFile(ctx, theme).exists()) return false
        val s = state(ctx, theme)
        // A failed state is retried 60 s after it was recorded; a fresh "loading" is not retried
        // here.
        return s == null || (s != "loading" && System.currentTimeMillis() - at(ctx, theme) > RETRY_MS)
    }

    /** Clears every image state and forces a full pass. */
    fun retry(ctx: Context) {
        state(ctx).edit().clear().apply()
        refresh(ctx, force = true)
    }

    /**
     * Fetches the catalog when due or forced, then downloads missing backgrounds, selected theme
     * first. [done] runs on the main thread when anything changed.
     */
    fun refresh(ctx: Context, force: Boolean = false, done: () -> Unit = {}) {
        val app = ctx.applicationContext
        val cat = catalog(app)
        // With no stored "at" the elapsed time is huge, so the first call is due.
        val catalogDue = force || System.currentTimeMillis() - cat.getLong("at", 0L) >= EVERY_MS
        if (!catalogDue && !selectedNeedsPicture(app)) return
        synchronized(this) {
            if (running) return
            running = true
        }
        // Stamped before fetching, so a failed fetch also waits the full 15 minutes unless forced.
        if (catalogDue) cat.edit().putLong("at", System.currentTimeMillis()).apply()
        val selected = selectedId(app)
        Thread {
            var changed = false
            try {
                try {
                    if (catalogDue) {
                        val text = String(get(URL_THEMES, 128 * 1024), Charsets.UTF_8)
                        val before = cat.getString("json", null)
                        ThemeCatalog.save(app, text)
                        changed = before != cat.getString("json", null)
                    }
                } catch (e: Exception) {
                    // Imagery is still reconciled against the cached catalog.
                }
                try {
                    val items = ThemeCatalog.cached(app).sortedBy { t -> if (t.id == selected) 0 else 1 }
                    val dir = File(app.filesDir, "themes").apply { mkdirs() }
                    val keep = HashSet<String>()
                    for (t in items) {
                        val url = t.bgUrl ?: continue
                        val f = ThemeCatalog.bgFile(app, t)
                        // Added before the exists check so saved files survive the sweep; .tmp
                        // files and files of themes gone from the catalog are not kept.
                        keep.add(f.name)
                        if (f.exists()) continue
                        // Without a catalog pass only the selected theme is downloaded.
                        if (!catalogDue && t.id != selected) continue
                        set(app, t, "loading")
                        tell(t.id)
                        // Written under a temporary name and then renamed, so a background file
                        // exists only once complete; the exists check relies on this.
                        val tmp = File(dir, f.name + ".tmp")
                        try {
                            val bytes = get(url, 600 * 1024)
                            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            // A bounds-only decode allocates no pixels; outWidth stays
                            // non-positive when the bytes are not an image.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
                            if (probe.outWidth <= 0) throw Fail("decode")
                            if (probe.outWidth > 4096 || probe.outHeight > 4096) throw Fail("dims")
                            tmp.writeBytes(bytes)
                            if (!tmp.renameTo(f)) throw Fail("save")
                            set(app, t, "ok")
                            changed = true
                        } catch (e: Exception) {
                            set(app, t, code(e))
                            tmp.delete()
                        }
                        tell(t.id)
                    }
                    dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
                } catch (e: Exception) { }
            } finally {
                // Cleared before the end signal, so a listener may start the next pass.
                running = false
            }
            // Signals the end of the pass.
            tell("")
            if (changed) Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }
}
