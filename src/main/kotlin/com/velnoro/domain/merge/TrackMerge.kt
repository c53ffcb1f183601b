/*
 * Turns library tracks into flat comparison records and supplies the text tools used to match
 * them: accent stripping, normalization, title cleaning, tokenizing and a fuzzy set similarity.
 * Titles go through cleanTitle, which removes feat., remix, bracketed and dash-suffix parts before
 * normalizeText. tokenize feeds word sets to similarity, which scores them with Levenshtein
 * distance. extractFeatured and mergeWithArtists return adjusted copies of a record, or null when
 * they change nothing.
 */
package com.velnoro.domain.merge

import com.velnoro.djlibrary.domain.core.EntangledTrack

fun EntangledTrack.fromTrack(): TrackComparisonData = TrackComparisonData(
    trackId = trackId,
    title = trackInfo.title,
    artists = trackInfo.artists.map { it.name },
    durationSeconds = trackInfo.duration,
    albumNames = albums.map { it.info.name },
    releaseDate = trackInfo.releaseDate?.toString(),
    bpm = trackInfo.bpm,
    key = trackInfo.key
)

// Patterns

private val remixTag = Regex("\\s*[\\(\\[](remix|edit|vip|live|instrumental|extended|radio\\s*edit|original\\s*mix|club\\s*mix|dub\\s*mix)[^\\)\\]]*[\\)\\]]", RegexOption.IGNORE_CASE)
private val bracketed = Regex("\\s*[\\(\\[][^\\)\\]]*[\\)\\]]")
/**
 * Drops only the last dash-led tail, because the tail may hold no further dash, so "A - B - C"
 * becomes "A - B".
 */
private val dashSuffix = Regex("\\s*[-\u2013\u2014]\\s*[^-\u2013\u2014]+$")

private val featuring = Regex("\\s*[\\(\\[](?:feat\\.|ft\\.|featuring)\\s*([^\\)\\]]*)[\\)\\]]", RegexOption.IGNORE_CASE)

/**
 * Unlike dashSuffix, whitespace is required on both sides, so a hyphen inside a word does not
 * match.
 */
internal val dashSeparator = Regex("\\s+[-\u2010\u2011\u2012\u2013\u2014\u2015\u2212]\\s+")

private val nonAlphanumeric = Regex("[^\\p{L}\\p{N}]+")

/**
 * A comma splits names except before "jr" or "sr", so "X, Jr" stays one name.
 */
private val artistSeparators = Regex("\\s*/\\s*|\\s*,(?!\\s*(?:jr|sr)\\b)\\s*|\\s*&\\s*|\\s+feat\\.\\s+|\\s+ft\\.\\s+", RegexOption.IGNORE_CASE)

/**
 * No IGNORE_CASE, so only two capital letters or one or two digits match, as in "Name (UK)" or
 * "Name (2)".
 */
private val countryCode = Regex("\\s*\\((?:[A-Z]{2}|\\d{1,2})\\)\\s*$")

private val nonWordSplitter = Regex("[^\\p{L}\\p{N}]+")

// Text helpers

/** Receiver form of [normalizeText], as several callers write it. */
@JvmName("normalizeTextOf")
fun String.normalizeText(): String = normalizeText(this)

/**
 * Traced: "Café – Déjà Vu!" becomes "café – déjà vu!", the en dash maps to '-', the space, dash
 * and space run collapse into one space and '!' adds a trailing one, giving "cafe deja vu".
 */
fun normalizeText(s: String): String {
    val ascii = s.stripAccents().lowercase().trim()
    val sb = StringBuilder(ascii.length)
    var pendingSpace = false
    ascii.forEach { rawChar ->
        val c = when (rawChar) {
            '\u00A0' -> ' '
            '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2212' -> '-'
            '\u2018', '\u2019', '\u201B', '\u2032' -> '\''
            '\u201C', '\u201D', '\u2033' -> '"'
            else -> rawChar
        }
        when {
            // punctuation and whitespace runs collapse into a single space
            c in " \t\n\u000B\u000C\r" || c in "()[]-,:.!?'\"&/" -> {
                if (!pendingSpace) {
                    sb.append(' ')
                    pendingSpace = true
                }
            }
            else -> {
                sb.append(c)
                pendingSpace = false
            }
        }
    }
    // This trim removes the single space left by leading or trailing punctuation, which the
    // earlier trim cannot see.
    return sb.toString().trim()
}

/**
 * Example: "Song (feat. X) [Extended Mix] - Live Version" loses the feat. group, then the remix
 * tag, then the dash tail, ending as "song".
 */
fun cleanTitle(s: String): String =
    s.replace(featuring, "")
        .replace(remixTag, "")
        .replace(bracketed, "")
        .replace(dashSuffix, "")
        .let(::normalizeText)

// Matching functions

/** Adds the artists named in "feat." brackets of the title; null when the title names none. */
fun TrackComparisonData.extractFeatured(): TrackComparisonData? {
    // Group 1 is the text after the feat keyword, and empty groups are dropped.
    val featured = featuring.findAll(title).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
    if (featured.isEmpty()) return null

    // distinct keeps the first occurrence and compares names exactly, so names differing only in
    // case both stay.
    return copy(artists = (artists + featured).distinct())
}

fun TrackComparisonData.mergeWithArtists(artists: Collection<String>): TrackComparisonData? {
    // Joining the names and then tokenizing yields lowercase, accent-free words of at least two
    // characters.
    val knownTags: Set<String> = artists.joinToString(" ").let(::tokenize)
    return mergeMatchedPairs(knownTags)
}

private fun TrackComparisonData.mergeMatchedPairs(tags: Set<String>): TrackComparisonData? {
    if (wordTokens.isEmpty() || (artistTokens.isEmpty() && tags.isEmpty())) return null

    fun isKnownTag(tag: String): Boolean = tag in artistTokens || tag in tags

    // words whose tokens are all known artist tokens are moved to the artists
    val (artistPairs, titleTokens) = wordTokens.partition { (_, tokens) ->
        tokens.isNotEmpty() && tokens.all(::isKnownTag)
    }

    // A result needs both an artist word and a remaining title word; only the first remaining word
    // becomes the title.
    if (artistPairs.isNotEmpty() && titleTokens.isNotEmpty()) {
        val (titleWord, _) = titleTokens.first()
        return copy(
            title = titleWord,
            artists = (artists + artistPairs.map { it.first }).distinct()
        )
    }

    return null
}

// Common utilities
fun tokenize(s: String): Set<String> = when {
    // Single-character tokens are dropped, so "A Day" gives {"day"}.
    s.isBlank() -> emptySet()
    else -> nonAlphanumeric.split(normalizeText(s)).filter { it.length > 1 }.toSet()
}

/**
 * Example: "Artist A & Artist B (UK)" gives {"artist a", "artist b"}. Punctuation is kept, since
 * only accents and case are changed.
 */
fun List<String>.normalizeArtistNames(): Set<String> = flatMap { it.split(artistSeparators) }
    .map { it.replace(countryCode, "").trim() }
    .filter { it.isNotEmpty() }
    .map { it.stripAccents().lowercase() }
    .toSet()

/**
 * "The Night Shift" becomes "nightshift". A lone "the" is kept, so "The" gives "the".
 */
fun String.toSortKey(): String {
    fun removeLeadingThe(words: List<String>): List<String> =
        if (words.size > 1 && words.first() == "the") words.drop(1) else words

    val words = nonWordSplitter.split(lowercase())
        .filter { it.isNotEmpty() }
        .let(::removeLeadingThe)

    return words.joinToString("")
}

// Similarity

fun String.stripAccents(): String {
    if (all { it.code < 128 }) return this

    // Both strings are aligned index by index. Characters not listed in from pass through
    // unchanged.
    val from = "ÀÁÂÃÄÅàáâãäåÈÉÊËèéêëÌÍÎÏìíîïÒÓÔÕÖØòóôõöøÙÚÛÜùúûüÝýÿÑñÇçÐðÞþßĆćČčŠšŽžŘřĚěŮů"
    val to   = "AAAAAAaaaaaaEEEEeeeeIIIIiiiiOOOOOOooooooUUUUuuuuYyyNnCcDdTtsCcCcSsZzRrEeUu"

    return map { char -> from.indexOf(char).takeIf { it >= 0 }?.let { to[it] } ?: char }.joinToString("")
}

/**
 * Each token takes its best score against the other set, computed as 1 minus distance over the
 * longer length. Scores under 0.7 count as zero, and the sum is divided by the total token count.
 * For {"love","song"} against {"love"}, the three scores are 1.0, 0.25 and 1.0, giving 2.0/3 ≈
 * 0.67.
 */
fun similarity(left: Set<String>, right: Set<String>): Double {
    if (left.isEmpty() || right.isEmpty()) return 0.0
    val bestMatchesLeft = left.map { l -> right.maxOf { r -> levenshtein(l, r).let { d -> val maxLen = maxOf(l.length, r.length); if (maxLen == 0) 1.0 else 1.0 - d.toDouble() / maxLen } } }
    val bestMatchesRight = right.map { r -> left.maxOf { l -> levenshtein(r, l).let { d -> val maxLen = maxOf(r.length, l.length); if (maxLen == 0) 1.0 else 1.0 - d.toDouble() / maxLen } } }
    return (bestMatchesLeft + bestMatchesRight).filter { it >= 0.7 }.sum() / (left.size + right.size)
}

fun levenshtein(s: String, t: String): Int {
    if (s == t) return 0
    if (s.isEmpty() || t.isEmpty()) return if (s.isEmpty()) t.length else s.length
    // dp[i][j] holds the edits needed to turn the first i characters of s into the first j of t.
    // This uses memory proportional to the product of the two lengths.
    val dp = Array(s.length+1) { IntArray(t.length+1) }
    for (i in 0..s.length) dp[i][0] = i
    for (j in 0..t.length) dp[0][j] = j
    for (i in 1..s.length) for (j in 1..t.length) {
        val cost = if (s[i-1] == t[j-1]) 0 else 1
        dp[i][j] = minOf(dp[i-1][j] + 1, dp[i][j-1] + 1, dp[i-1][j-1] + cost)
    }
    return dp[s.length][t.length]
}
