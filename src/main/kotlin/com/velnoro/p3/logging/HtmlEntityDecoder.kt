/*
 * Turns HTML character references in a string back into text: numeric references become the
 * character with that code point, and six named ones map through a table. A reference that fails
 * to parse, is out of range or names a surrogate is left as written, and so is any text the
 * pattern doesn't match.
 */
package com.velnoro.p3.logging

internal object HtmlEntityDecoder {
    /**
     * Only these six names and decimal or hex numeric references match; something like "&copy;"
     * stays literal.
     */
    private val entityPattern = Regex("&(#[xX][0-9a-fA-F]+|#\\d+|amp|quot|apos|lt|gt|nbsp);")
    private val namedEntities =
        mapOf(
            "amp" to "&",
            "quot" to "\"",
            "apos" to "'",
            "lt" to "<",
            "gt" to ">",
            "nbsp" to "\u00a0",
        )

    fun decode(input: String): String {
        // With no '&' no reference can match, so the regex is skipped.
        if (!input.contains('&')) return input
        // Replacement is a single pass over the original, so "&amp;lt;" becomes "&lt;" and is not
        // decoded again.
        return entityPattern.replace(input) { matchResult ->
            val entity = matchResult.groupValues[1]
            val decoded =
                when {
                    entity.startsWith("#x") || entity.startsWith("#X") -> {
                        val codePoint = entity.drop(2).toIntOrNull(16)
                        codePointToString(codePoint)
                    }
                    entity.startsWith("#") -> {
                        val codePoint = entity.drop(1).toIntOrNull()
                        codePointToString(codePoint)
                    }
                    else -> namedEntities[entity]
                }
            // A null result keeps the matched text unchanged, e.g. "&#99999999999;", whose digits
            // overflow Int, or "&#x110000;", which is out of range.
            decoded ?: matchResult.value
        }
    }

    private fun codePointToString(codePoint: Int?): String? {
        if (codePoint == null || codePoint < 0 || codePoint > 0x10FFFF) return null
        // Ignore surrogate halves to avoid invalid lone-surrogate output.
        if (codePoint in 0xD800..0xDFFF) return null
        if (codePoint <= 0xFFFF) {
            return codePoint.toChar().toString()
        }
        // Code points above 0xFFFF need a UTF-16 surrogate pair. For 0x1F600, result is 0xF600,
        // giving high 0xD83D (0xD800 + 0x3D) and low 0xDE00 (0xDC00 + 0x200).
        val result = codePoint - 0x10000
        val highSurrogate = (0xD800 + (result shr 10)).toChar()
        val lowSurrogate = (0xDC00 + (result and 0x3FF)).toChar()
        return "$highSurrogate$lowSurrogate"
    }
}
