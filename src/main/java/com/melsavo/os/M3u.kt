package com.melsavo.os

object M3u {
    private val attr = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    class Result(val channels: List<Channel>, val skipped: Int, val truncated: Boolean)

    /** Default cap on channels kept from one playlist. The limit is enforced INSIDE
     *  the parse loop, not after, and parsing stops once it is reached. */
    const val MAX_CHANNELS = 20_000

    fun parse(r: java.io.Reader, max: Int = MAX_CHANNELS): Result {
        val out = ArrayList<Channel>()
        var pendingName = ""
        var pendingAttr = emptyMap<String, String>()
        var pendingValid = false
        var lastGroup: String? = null
        var skipped = 0
        var first = true
        var truncated = false
        for (raw in r.buffered().lineSequence()) {
            // The byte-order mark is stripped so the header check on the first line still matches.
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) continue
            if (first) {
                first = false
                // The header is optional. An unrecognised first line is counted as skipped and
                // parsing continues.
                if (!line.startsWith("#EXTM3U", true) && !line.startsWith("#") && !isUrl(line)) {
                    skipped++; continue
                }
            }
            when {
                line.startsWith("#EXTINF", true) -> {
                    // For example, with #EXTINF:-1 group-title="A, B",News the quoted comma is
                    // ignored and the title is News.
                    val c = titleComma(line)
                    val head = if (c >= 0) line.substring(0, c) else line
                    val map = attr.findAll(head).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                    pendingName = if (c >= 0) line.substring(c + 1).trim() else ""
                    if (pendingName.isEmpty()) pendingName = map["tvg-name"].orEmpty()
                    pendingAttr = map; pendingValid = true
                }
                line.startsWith("#EXTGRP:", true) -> lastGroup = line.substringAfter(':').trim()
                line.startsWith("#") -> { /* ignore other directives */ }
                isUrl(line) -> {
                    // The URL after the first max channels sets truncated. Exactly max URLs
                    // returns truncated = false.
                    if (out.size < max) {
                        // For example, …/live/ch1.m3u8?x=1 gives ch1.m3u8. A URL ending in '/'
                        // gives "Channel N".
                        val name = pendingName.ifEmpty { line.substringAfterLast('/').substringBefore('?').ifEmpty { "Channel ${out.size + 1}" } }
                        out.add(Channel(
                            name.take(120),
                            line,
                            (pendingAttr["group-title"]?.takeIf { it.isNotEmpty() } ?: lastGroup ?: "Other").take(60),
                            pendingAttr["tvg-logo"]?.takeIf { it.isNotEmpty() },
                            pendingAttr["tvg-id"]?.takeIf { it.isNotEmpty() }
                        ))
                        // Pending attributes belong to one URL only. A URL with no #EXTINF before
                        // it gets empty ones.
                        pendingName = ""; pendingAttr = emptyMap(); pendingValid = false
                    } else { truncated = true; break }   // channel cap reached — stop parsing
                }
                else -> { skipped++; pendingName = ""; pendingAttr = emptyMap(); pendingValid = false }
            }
        }
        return Result(out, skipped, truncated)
    }

    // The display title is everything after the first comma NOT inside a quoted attribute value.
    fun titleComma(line: String): Int {
        var q = false
        // An unbalanced quote returns -1, so the whole line is parsed as attributes and the name
        // comes from tvg-name.
        for (i in line.indices) { val ch = line[i]; if (ch == '"') q = !q else if (ch == ',' && !q) return i }
        return -1
    }

    fun parse(text: String, max: Int = MAX_CHANNELS) = parse(java.io.StringReader(text), max)
    fun isUrl(s: String): Boolean {
        val t = s.lowercase()
        return t.startsWith("http://") || t.startsWith("https://") || t.startsWith("rtmp://") ||
            t.startsWith("rtsp://") || t.startsWith("udp://")
    }
    // Only http(s) URLs count as playable; other accepted schemes are kept as channels but not played.
    fun playable(u: String): Boolean { val t = u.lowercase(); return t.startsWith("http://") || t.startsWith("https://") }
    /**
     * This sorts by plain string comparison, not locale collation.
     */
    fun groups(c: List<Channel>): List<String> = c.map { it.group }.distinct().sorted()

    // Explicit group order; groups not listed here follow in alphabetical order.
    val GROUP_ORDER = listOf("محلية", "أخبار", "أفلام", "أغاني", "قرآن")
    fun groupsOrdered(c: List<Channel>): List<String> {
        val all = groups(c)
        val ordered = GROUP_ORDER.filter { it in all }
        val rest = all.filter { it !in GROUP_ORDER }
        return ordered + rest
    }

    // Sorts channels by GROUP_ORDER; channels of unlisted groups go last, keeping their order.
    fun sortByGroupOrder(c: List<Channel>): List<Channel> =
        c.sortedBy { val i = GROUP_ORDER.indexOf(it.group); if (i >= 0) i else GROUP_ORDER.size }

    fun search(c: List<Channel>, q: String): List<Channel> {
        val s = q.trim().lowercase()
        // An empty or blank query returns the input list itself.
        return if (s.isEmpty()) c else c.filter { it.name.lowercase().contains(s) }
    }
}
