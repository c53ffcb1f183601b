/*
 * Compares two tracks loosely by normalized title and overlapping artist names, using a normalizer
 * that keeps only letters and digits.
 */
package com.velnoro.p3.domain.library

object TrackMatcher {
    private val nonAlphanumericRegex = Regex("[^\\p{L}\\p{N}]+")
    private val whitespaceRegex = Regex("\\s+")

    /**
     * Lowercases the text, turns each run of non-letter, non-digit characters into one space, then
     * trims; "Don't Stop!" becomes "don t stop".
     */
    fun normalize(text: String): String {
        val lower = text.lowercase()
        val replaced = nonAlphanumericRegex.replace(lower, " ")
        val trimmed = replaced.trim()
        return whitespaceRegex.replace(trimmed, " ")
    }

    fun matches(title1: String, artists1: Collection<String>, title2: String, artists2: Collection<String>): Boolean {
        val normalizedTitle1 = normalize(title1)
        // Titles that normalize to empty, or artist lists with no usable name on either side,
        // never match.
        if (normalizedTitle1.isEmpty()) return false

        val normalizedTitle2 = normalize(title2)
        if (normalizedTitle1 != normalizedTitle2) return false

        val normalizedArtists1 = artists1.map { normalize(it) }.filter { it.isNotEmpty() }.toSet()
        if (normalizedArtists1.isEmpty()) return false

        val normalizedArtists2 = artists2.map { normalize(it) }.filter { it.isNotEmpty() }.toSet()
        if (normalizedArtists2.isEmpty()) return false

        return normalizedArtists2.any { it in normalizedArtists1 }
    }
}
