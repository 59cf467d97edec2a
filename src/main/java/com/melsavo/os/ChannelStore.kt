/*
 * Manages the playlist: a main M3U file in app storage, replaced by each import or fetch that
 * yields channels, plus a separate file of manually added streams. load() parses both and merges
 * them. An extra whose URL already appears in the main list is dropped, and the combined list is
 * sorted by group order. fetch() downloads a link, following redirects by hand through
 * Redirects.next, enforces a size cap, and hands the text to importText. Favourites are a set of
 * stream URLs held in preferences.
 */
package com.melsavo.os

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// Holds the user's current playlist: the last imported / remotely
// fetched copy is kept verbatim on disk.
class ChannelStore(private val ctx: Context) {

    private val sp = ctx.applicationContext.getSharedPreferences("channels", Context.MODE_PRIVATE)

    private val file: File get() = File(ctx.filesDir, "playlist.m3u")

    /**
     * Returns null until an import with at least one channel has been stored.
     */
    fun sourceUrl(): String? = sp.getString("src", null)

    // Favourites are keyed by the channel's stream URL, so they
    // survive playlist re-imports.
    fun favourites(): Set<String> = sp.getStringSet("fav", emptySet()) ?: emptySet()
    fun toggleFavourite(url: String) {
        val s = favourites().toMutableSet()
        // add returns false when the URL is already present, so a second toggle removes it.
        if (!s.add(url)) s.remove(url)
        sp.edit().putStringSet("fav", s).commit()
    }

    // Resolve a channel id back to the current list. Returns null when
    // no channel in the list has that id.
    fun byId(id: String): Channel? = load().channels.firstOrNull { ChannelId.of(it.url) == id }

    /**
     * Text that parses to no channels leaves the stored playlist and source untouched, and the
     * result is still returned so callers can report skipped lines.
     */
    fun importText(text: String, source: String): M3u.Result {
        val r = M3u.parse(text)
        if (r.channels.isNotEmpty()) {
            file.writeText(text)
            sp.edit().putString("src", source).commit()
        }
        return r
    }

    // Extra entries the user added themselves (manual streams). Kept
    // in their own file so a playlist refresh never wipes them.
    private val extraFile: File get() = File(ctx.filesDir, "playlist-extra.m3u")
    @Throws(FileNotFoundException::class)
    fun extras(): List<Channel> =
        if (extraFile.exists()) extraFile.bufferedReader().use { M3u.parse(it) }.channels else emptyList()

    // Add one extra stream. Returns false for anything that isn't a
    // plain playable URL, or for a URL already in the list.
    fun addExtra(name: String, url: String, group: String): Boolean {
        val u = url.trim()
        if (!M3u.playable(u) || u.any { it.isWhitespace() }) return false
        // Checks the merged list, so a URL already in the main playlist or already an extra is
        // refused.
        if (load().channels.any { it.url == u }) return false
        // Quotes and newlines become spaces so the value cannot end the group-title attribute or
        // break the EXTINF line.
        fun clean(s: String) = s.trim().replace('"', ' ').replace('\n', ' ')
        val n = clean(name).ifEmpty { u.substringAfterLast('/').substringBefore('?') }.take(120)
        val g = clean(group).ifEmpty { "Other" }.take(60)
        // Trailing whitespace is trimmed so the new entry starts right after one newline, and a
        // new file begins with the #EXTM3U header.
        val base = if (extraFile.exists()) extraFile.readText().trimEnd() else "#EXTM3U"
        extraFile.writeText(base + "\n#EXTINF:-1 group-title=\"$g\",$n\n$u\n")
        return true
    }

    @Throws(FileNotFoundException::class)
    fun removeExtra(url: String) {
        // Rewrites the whole file from the parsed entries, so only group, name and URL are written
        // back for the entries kept.
        val keep = extras().filter { it.url != url }
        extraFile.writeText("#EXTM3U\n" + keep.joinToString("") {
            "#EXTINF:-1 group-title=\"${it.group}\",${it.name}\n${it.url}\n"
        })
    }

    fun load(): M3u.Result {
        // A missing main file counts as an empty list, not an error.
        val base = if (file.exists()) file.bufferedReader().use { M3u.parse(it) } else M3u.Result(emptyList(), 0, false)
        val have = base.channels.map { it.url }.toSet()
        // The main playlist wins when both files hold the same URL.
        val extra = extras().filter { it.url !in have }
        // The skipped and truncated values describe the main file only.
        return M3u.Result(M3u.sortByGroupOrder(base.channels + extra), base.skipped, base.truncated)
    }

    class Fetch(val ok: Boolean, val message: String, val count: Int = 0)

    // Blocking — call from a background thread. Follows up to 5
    // redirects and caps the download at MAX_BYTES.
    fun fetch(url: String): Fetch {
        var target = url.trim()
        if (!target.startsWith("http://", true) && !target.startsWith("https://", true))
            return Fetch(false, "Playlist link must start with http:// or https://")
        /**
         * The link the user gave is the one recorded as the source, not the final redirect target.
         */
        val original = target
        try {
            // Allows the first request plus up to five redirects. A redirect answer on the sixth
            // pass (it == 5) is reported as too many.
            repeat(6) {
                val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 20_000
                    // Redirects are handled by hand so every hop is checked by Redirects.next and
                    // counted.
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "MelsaVo/1.0")
                }
                val code = conn.responseCode
                if (code in 300..399) {
                    target = Redirects.next(target, conn.getHeaderField("Location"))
                        ?: return Fetch(false, "The server sent an unusable redirect").also { conn.disconnect() }
                    conn.disconnect()
                    if (it == 5) return Fetch(false, "Too many redirects")
                } else {
                    // Any other status outside 2xx, such as 404 or 500, ends the fetch with that
                    // code in the message.
                    if (code !in 200..299) return Fetch(false, "The server answered $code").also { conn.disconnect() }
                    val buf = ByteArrayOutputStream()
                    val chunk = ByteArray(8 * 1024)
                    conn.inputStream.use { input: InputStream ->
                        var total = 0
                        while (true) {
                            val n = input.read(chunk)
                            if (n < 0) break
                            total += n
                            // The check runs before the chunk is buffered, so at most MAX_BYTES
                            // are kept. For example, a body of 10,000,001 bytes is rejected.
                            if (total > MAX_BYTES) return Fetch(false, "Playlist is larger than 10 MB")
                            buf.write(chunk, 0, n)
                        }
                    }
                    val text = buf.toString("UTF-8")
                    // The stored file changes only if this text yields channels.
                    val r = importText(text, original)
                    if (r.channels.isEmpty())
                        return Fetch(false, "No channels found in that link (${r.skipped} lines skipped)")
                    return Fetch(
                        true,
                        "Loaded ${r.channels.size} channels" + if (r.truncated) " (list capped at 20000)" else "",
                        r.channels.size,
                    )
                }
            }
        } catch (e: Exception) {
            // Covers malformed URLs, timeouts and I/O errors, reporting the exception's simple
            // class name and any message.
            return Fetch(false, "Could not load: " + e.javaClass.simpleName + (e.message?.let { ": $it" } ?: ""))
        }
        return Fetch(false, "Too many redirects")
    }

    companion object {
        /**
         * Decimal megabytes: 10,000,000 bytes.
         */
        const val MAX_BYTES = 10_000_000
    }
}
