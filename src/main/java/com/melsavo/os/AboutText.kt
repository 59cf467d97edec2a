package com.melsavo.os

/** Small pure formatter for bilingual assets; pins cross-script contact values to LTR. */
object AboutText {
    data class Block(val heading: String?, val body: List<String>)

    fun ltr(line: String, token: String): String {
        val at = line.indexOf(token)
        /**
         * Only the first occurrence is wrapped.
         */
        if (token.isEmpty() || at < 0) return line
        return line.substring(0, at) + "\u200E\u202A" + token + "\u202C\u200E" +
            line.substring(at + token.length)
    }

    fun parse(raw: String): Pair<String, List<Block>> {
        // Carriage returns are dropped, and blank or whitespace-only lines split paragraphs.
        val paragraphs = raw.replace("\r", "").split(Regex("\n\\s*\n"))
            .map { it.lines().map(String::trim).filter(String::isNotEmpty) }
            .filter { it.isNotEmpty() }
        if (paragraphs.isEmpty()) return "" to emptyList()
        // The title is the first line; the rest of the first paragraph is ignored.
        return paragraphs.first().first() to paragraphs.drop(1).map {
            // A one-line paragraph becomes body text with no heading.
            if (it.size >= 2) Block(it.first(), it.drop(1)) else Block(null, it)
        }
    }

    /** Digits of a phone number for https://wa.me links, or null when there are fewer than eight. */
    fun whatsappDigits(s: String): String? =
        s.filter(Char::isDigit).takeIf { it.length >= 8 }
}
