package com.melsavo.os

/**
 * Top-band ticker policy. This decides only what to render and how urgently; it does no network
 * work.
 */
object TickerPlan {
    /** Kinds that take the top band, most urgent first: a live alert outranks an update note. */
    private val ORDER = listOf("alert", "update", "announce")

    /** The most urgent kind present, "announce" when none is. */
    fun topKind(msgs: List<AlertMsg>): String =
        ORDER.firstOrNull { k -> msgs.any { it.kind == k } } ?: "announce"

    /** Separator between rows in [line]. */
    const val SEP = "   •   "

    /** "Title: body" per row; a body-less row reads as its title alone, no dangling colon. */
    fun line(msgs: List<AlertMsg>): String =
        msgs.joinToString(SEP) { m -> if (m.body.isBlank()) m.title else "${m.title}: ${m.body}" }

    /** Identity of the shown rows: id and rev of each, in display order. */
    fun key(msgs: List<AlertMsg>): String = msgs.joinToString("|") { "${it.id}#${it.rev}" }

    /**
     * Whether [text] reads right-to-left, decided by its first strong directional character; a
     * blank or digits-only string stays left-to-right.
     */
    fun rtl(text: String): Boolean {
        // Neutral characters such as digits, spaces and punctuation are skipped, so a digit prefix
        // does not decide the direction.
        for (c in text) when (Character.getDirectionality(c)) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT,
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
            Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
        }
        return false
    }

    /**
     * Packs [text] into pages of whole words that [fits] accepts. A word too wide on its own is
     * cut into the largest heads that fit (at least one character each), so no text is lost.
     */
    fun pages(text: String, fits: (String) -> Boolean): List<String> {
        // Trim and the filter drop the empty strings split yields at the edges or for blank text.
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        var cur = ""
        fun flush() { if (cur.isNotEmpty()) { out.add(cur); cur = "" } }
        for (w0 in words) {
            var w = w0
            while (true) {
                val cand = if (cur.isEmpty()) w else "$cur $w"
                if (fits(cand)) { cur = cand; break }
                // The same word is retried on a fresh page.
                if (cur.isNotEmpty()) { flush(); continue }
                // At page start and still too wide: slice it. Largest head that fits is found by
                // probing down; the remainder carries into the next page.
                var cut = w.length - 1
                // The whole word already failed, so probing starts one shorter and stops at one
                // character, which is taken even if it does not fit. For example, "abcdef" with
                // room for 3 tries 5, 4, 3, giving "abc" and carrying "def".
                while (cut > 1 && !fits(w.substring(0, cut))) cut--
                out.add(w.substring(0, cut.coerceAtLeast(1)))
                w = w.substring(cut.coerceAtLeast(1))
                // A one-character word that does not fit is taken whole, leaving nothing to carry.
                if (w.isEmpty()) break
            }
        }
        flush()
        return out
    }
}
