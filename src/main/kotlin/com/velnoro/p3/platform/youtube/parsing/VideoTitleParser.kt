package com.velnoro.p3.platform.youtube.parsing

import com.velnoro.p3.platform.youtube.api.YouTubeVideoSnippet
import com.velnoro.p3.trackinfo.ParsedTrackInfo
import com.velnoro.platform.search.TitleCleaner

/**
 * Parses "Artist - Title" style titles in YouTube music videos.
 */
object VideoTitleParser {

    /**
     * Parses a YouTube video snippet for artist and title information.
     * Returns null if the video doesn't look like a music video.
     */
    fun parseSnippet(id: String, snippet: YouTubeVideoSnippet): ParsedTrackInfo? {
        return parseTitleAndChannel(id, snippet.title, snippet.channelTitle)
    }

    /**
     * Parses a video title and channel name for artist/title.
     * Only channels ending in "VEVO" are considered; returns null otherwise
     * or if both parsing strategies fail.
     *
     * Strategy:
     * 1. Try to split on a dash (-, –, —) to extract artist and title directly.
     * 2. If title parsing fails, use the channel name without the VEVO suffix as the artist.
     */
    fun parseTitleAndChannel(id: String, title: String, channel: String): ParsedTrackInfo? {
        val channelTrimmed = channel.trim()
        // Only VEVO channels are parsed, and the suffix match ignores case.
        if (!channelTrimmed.endsWith("VEVO", ignoreCase = true)) return null

        val titleTrimmed = title.trim()

        // Strategy 1: Try to split "Artist - Title" from the video title
        val splitParsed = splitArtistTitle(titleTrimmed)
        if (splitParsed != null) {
            val (rawArtist, rawTitle) = splitParsed
            val artists = normalizeArtists(rawArtist)
            val cleanedTitle = cleanTitle(rawTitle)

            if (artists.isNotBlank() && cleanedTitle.isNotBlank()) {
                val (baseTitle, featuredArtist) = splitFeaturing(cleanedTitle)
                // "Artist - Song w. Guest" gives artist "Artist, Guest" and title "Song".
                val finalArtist = if (featuredArtist != null) "$artists, $featuredArtist" else artists
                val finalTitle = if (featuredArtist != null) baseTitle else cleanedTitle
                return ParsedTrackInfo(id, finalArtist, finalTitle, null)
            }
        }

        // Strategy 2: Use the channel name as the artist
        val artistFromChannel = channelTrimmed.dropLast("VEVO".length).trim()
            .takeIf { it.isNotBlank() }
            ?: return null

        // Also reached when the dash split worked but cleaning left the title blank; the whole
        // title is cleaned here.
        val cleanedTitle = cleanTitle(titleTrimmed)
        if (cleanedTitle.isBlank()) return null

        return ParsedTrackInfo(id, artistFromChannel, cleanedTitle, null)
    }

    /**
     * Parses a video title for artist/title.
     * Returns null for unparseable titles.
     */
    fun parseTitle(id: String, title: String): ParsedTrackInfo? {
        val titleTrimmed = title.trim()

        val splitParsed = splitArtistTitle(titleTrimmed) ?: return null
        val (rawArtist, rawTitle) = splitParsed
        val artists = normalizeArtists(rawArtist)
        val cleanedTitle = cleanTitle(rawTitle)

        // No channel check and no " w. " split here, so a featured artist stays in the title.
        return if (artists.isNotBlank() && cleanedTitle.isNotBlank()) {
            ParsedTrackInfo(id, artists, cleanedTitle, null)
        } else {
            null
        }
    }

    /**
     * Cleans a title by removing common noise suffixes, decorations, and extra whitespace.
     */
    fun cleanTitle(title: String): String {
        var result = title.trim()

        // Remove bracketed metadata and decorations
        result = (TitleCleaner.removeDecorations(result) ?: "").trim()

        // Remove trailing "| ..." or "• ..." segments
        result = result.replace(Regex("""\s*[|•]\s*.+$"""), "").trim()

        // Collapse multiple spaces
        result = result.replace(Regex("""\s+"""), " ").trim()

        // Remove surrounding quotes
        result = result.removeSurrounding("\"").removeSurrounding("'").trim()

        // removeSurrounding strips a quote pair only when both ends match, double quotes first,
        // then single.
        return result
    }

    /**
     * Attempts to split a title into artist and track parts using common separators.
     * Tries " - ", " – ", and " — " (em dash) in that order.
     */
    private fun splitArtistTitle(title: String): Pair<String, String>? {
        val separators = listOf(" - ", " – ", " — ")
        val separatorIndices = separators.mapNotNull { sep ->
            val idx = title.indexOf(sep)
            // indexOf takes the first occurrence, so later dashes stay in the title part: "A - B -
            // C" gives ("A", "B - C").
            if (idx >= 0) sep to idx else null
        }

        if (separatorIndices.isEmpty()) return null

        // The winner follows list order, not position: a later " - " beats an earlier en dash.
        val (separator, index) = separatorIndices.first()
        val left = title.substring(0, index).trim()
        val right = title.substring(index + separator.length).trim()

        return if (left.isNotBlank() && right.isNotBlank()) left to right else null
    }

    /**
     * Normalizes artist string by splitting on connector words and joining with ", ".
     */
    private fun normalizeArtists(artistString: String): String {
        // "A & B feat. C" becomes "A, B, C"; "and", "feat", "ft" need surrounding whitespace, and
        // " x " matches lowercase only.
        return artistString
            .trim()
            .replace(Regex("""\s*&\s*"""), ", ")
            .replace(Regex("""\s+and\s+""", RegexOption.IGNORE_CASE), ", ")
            .replace(Regex("""\s+feat\.?\s+""", RegexOption.IGNORE_CASE), ", ")
            .replace(Regex("""\s+ft\.?\s+""", RegexOption.IGNORE_CASE), ", ")
            .replace(Regex("""\s+x\s+"""), ", ")
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    /**
     * Splits "Title w. Featured Artist" into (title, featuredArtist).
     */
    private fun splitFeaturing(title: String): Pair<String, String?> {
        // Case-insensitive; the lazy first group splits at the first " w. ", and the rest is the
        // featured artist.
        val matchResult = Regex("""(?i)^(.+?)\s+w\.\s+(.+?)$""")
            .matchEntire(title.trim())
            ?: return title to null

        val baseTitle = matchResult.groupValues[1].trim()
        val featuredArtist = matchResult.groupValues[2].trim()

        return if (baseTitle.isNotBlank() && featuredArtist.isNotBlank()) {
            baseTitle to featuredArtist
        } else {
            title to null
        }
    }
}
