package com.velnoro.app.domain.capture

/**
 * Extracts song and artist information from share text.
 * Handles Shazam and platform-specific "Title by Artist" shares, the
 * "Artist - Track" dash-separated format, and a generic fallback that
 * treats the text as a search query.
 *
 * Multi-track shares (several "Artist - Track" lines) are detected via
 * [parseAll]. The fallback discards lines starting with a #hashtag or
 * @handle before treating the text as a query.
 */
object TrackTitleParser {

    private const val PLATFORM_PATTERN =
        "(?:#?soundcloud|spotify|apple music|deezer|tidal|bandcamp|" +
        "youtube(?: music)?|amazon music|audiomack|shazam)"

    // Ordered most-specific first.
    private val PATTERNS = listOf(
        // Shazam format: "I used Shazam to discover Song - Artist."
        Regex("^I used Shazam to discover (.+?)\\.?$", RegexOption.IGNORE_CASE),
        // "Listen to/Check out/Stream Song - Artist on Platform"
        Regex("^(?:Listen to|Check out|Stream) (.+?) on $PLATFORM_PATTERN\\b.*$", RegexOption.IGNORE_CASE),
        // "Song - Artist on Platform"
        Regex("^(.+?) on $PLATFORM_PATTERN[.!]?$", RegexOption.IGNORE_CASE),
    )

    // Link to a Shazam track or song page, optionally with a locale segment.
    private val SHAZAM_URL = Regex(
        "https?://(?:www\\.)?shazam\\.com/(?:[a-z]{2}(?:-[a-z]{2})?/)?(?:track|song)/",
        RegexOption.IGNORE_CASE
    )

    private val URL_PATTERN = Regex("https?://\\S+", RegexOption.IGNORE_CASE)

    // Dash separating two halves of a share line - excludes hyphens inside
    // words ("Twenty-One Pilots") by requiring surrounding whitespace.
    private val DASH_SEPARATOR = Regex("\\s[-\u2013\u2014]\\s")

    private val HASHTAG_PATTERN = Regex("(\\s+#\\S+)+$")
    private val WHITESPACE = Regex("\\s+")

    /** A single parsed track. */
    data class Parsed(
        val title: String,
        val artists: List<String>,
        val displayLine: String
    )

    /**
     * Parses a title and artist from share text.
     * Returns null when the text has no letters left after cleaning.
     */
    fun parse(input: String?): Parsed? {
        // Order matters. With two or more dash pairs, singleOrNull gives null, so the whole text
        // becomes a fallback search query.
        parseByPattern(input)?.let { return it }
        parseAll(input).singleOrNull()?.let { return it }
        return parseFallback(input)
    }

    /**
     * Parses every "Artist - Track" share line in the text, skipping
     * hashtag/handle lines, captions and ambiguous pairs. A pair repeated
     * (compared case-insensitively) is kept once.
     */
    fun parseAll(input: String?): List<Parsed> {
        if (input.isNullOrBlank()) return emptyList()
        val seen = mutableSetOf<Pair<String, String>>()
        val results = mutableListOf<Parsed>()
        // Splitting on both '\n' and '\r' leaves empty strings between CRLF pairs. The isEmpty
        // check skips them.
        for (rawLine in input.split('\n', '\r')) {
            val line = stripUrls(rawLine)
            if (line.isEmpty()) continue
            if (line.startsWith("#") || line.startsWith("@")) continue
            if (CaptionSplitter.isInstagramHeader(line)) continue
            // Only the first dash splits the line. "A - B - C" gives artist "A" and title "B - C".
            val dash = DASH_SEPARATOR.find(line) ?: continue
            val artist = trimDecorations(line.substring(0, dash.range.first))
            val title = trimDecorations(line.substring(dash.range.last + 1))
            // Labels append catalog codes to track titles ("Voice [VEX-025]").
            val strippedTitle = stripCatalogCode(title)
            if (artist.isBlank() || strippedTitle.isBlank()) continue
            // Skip pairs whose halves look like running text rather than an
            // artist and a title.
            if (isAmbiguousPair(artist, strippedTitle)) continue
            val key = artist.lowercase() to strippedTitle.lowercase()
            // add returns false for a repeat, so the first occurrence and its casing are kept.
            if (!seen.add(key)) continue
            results.add(Parsed(title = strippedTitle, artists = listOf(artist), displayLine = line))
        }
        return results
    }

    private fun parseByPattern(input: String?): Parsed? {
        if (input.isNullOrBlank()) return null
        // On a Shazam share, a line matching no pattern is still read as
        // "Title by Artist".
        val isShazamShare = SHAZAM_URL.containsMatchIn(input)
        for (rawLine in input.split('\n', '\r')) {
            val line = stripUrls(rawLine)
            if (line.isEmpty()) continue
            val extracted = PATTERNS.firstNotNullOfOrNull { pattern ->
                pattern.matchEntire(line)?.groupValues?.get(1)
            } ?: (if (isShazamShare) line.trimEnd('.') else null) ?: continue
            // The last " by " is the split point, so "Stand by Me by Ben E. King" gives title
            // "Stand by Me". A value of 0 or less means there is no title text before it.
            val dash = extracted.lastIndexOf(" by ", ignoreCase = true)
            if (dash > 0) {
                val title = trimDecorations(extracted.substring(0, dash))
                // 4 is the length of " by ".
                val artist = trimDecorations(extracted.substring(dash + 4))
                if (title.isNotBlank() && artist.isNotBlank()) {
                    // displayLine is rebuilt as "Artist - Title" whatever the share's own order
                    // was.
                    return Parsed(title = title, artists = listOf(artist), displayLine = "$artist - $title")
                }
            }
        }
        return null
    }

    private fun parseFallback(input: String?): Parsed? {
        val cleaned = cleanText(input)?.let { stripUrls(it) }?.ifEmpty { null } ?: return null
        // No letters means only symbols/links - nothing worth searching.
        if (cleaned.none { it.isLetter() }) return null
        // The query is capped at 500 characters.
        val query = cleaned.take(500)
        return Parsed(title = query, artists = emptyList(), displayLine = query)
    }

    /**
     * Drops empty lines and lines starting with a #hashtag or @handle, then
     * joins the rest and collapses whitespace.
     */
    private fun cleanText(input: String?): String? {
        if (input.isNullOrBlank()) return null
        val lines = input.split('\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("@") }
        val cleaned = WHITESPACE.replace(lines.joinToString(" "), " ").trim()
        return cleaned.ifEmpty { null }
    }

    /**
     * Catalog code at the end of a track title ("Voice [VEX-025]",
     * "Core [VEX003]").
     */
    private val CATALOG_CODE = Regex("\\s*[\\[(][A-Z]{2,}[ -]?\\d{1,4}[A-Z]?[\\])]\\s*$")

    private fun stripCatalogCode(input: String): String {
        // Keep only the part before a " | " separator.
        val head = input.substringBefore(" | ").trim()
        val stripped = CATALOG_CODE.replace(head, "").trim()
        // If nothing is left after stripping, the untouched input is returned, including any " | "
        // tail.
        return stripped.ifEmpty { input }
    }

    /**
     * A dash pair is ambiguous when either half looks like running text
     * rather than a title or artist: promo runs, @-mentions, a long
     * multi-sentence title half, or an oversized or ';'-containing "artist" half.
     */
    private fun isAmbiguousPair(artist: String, title: String): Boolean {
        if (MENTION_PATTERN.containsMatchIn(artist) || MENTION_PATTERN.containsMatchIn(title)) return true
        if (PROMO_PATTERN.containsMatchIn(artist) || PROMO_PATTERN.containsMatchIn(title)) return true
        val artistWords = artist.split(WHITESPACE).count { it.isNotBlank() }
        // An artist half is rejected at more than 15 words or when it contains ';'.
        if (artistWords > 15 || artist.contains(';')) return true
        val titleWords = title.split(WHITESPACE).count { it.isNotBlank() }
        // A title half is rejected only when both conditions hold: more than 8 words and a
        // sentence break.
        return titleWords > 8 && SENTENCE_BREAK.containsMatchIn(title)
    }

    private val MENTION_PATTERN = Regex("(?<![\\w.])@[A-Za-z0-9_.]{2,}")

    // Promo copy that would otherwise parse as an "Artist - Title" pair.
    private val PROMO_PATTERN = Regex(
        "\\b(?:on tour|tour dates|final stops|tickets? on sale|tickets? out|" +
        "presale|pre-sale|line-?up announce)\\b",
        RegexOption.IGNORE_CASE
    )

    // A sentence break inside the title half ("...Begin again. After
    // the walk I sing.").
    private val SENTENCE_BREAK = Regex("[.!?]\\s+\\p{Lu}")

    /**
     * Removes embedded URLs and collapses the leftover whitespace so metadata
     * shared alongside a link (e.g. Spotify's
     * "I shared a track on Spotify Options: https://…") cannot become part of
     * the search query.
     */
    private fun stripUrls(input: String): String =
        WHITESPACE.replace(URL_PATTERN.replace(input, " "), " ").trim()

    private fun trimDecorations(input: String): String {
        val stripped = input.trim()
        // Drop a trailing run of whitespace-separated hashtags; a
        // word-internal '#' is kept.
        val withoutHashtags = HASHTAG_PATTERN.replace(stripped, "").trim()
        // Straight and curly double quotes, single quotes and spaces are trimmed from both ends.
        return withoutHashtags.trim('"', '\u201C', '\u201D', '\'', ' ')
    }
}
