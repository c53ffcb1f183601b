/*
 * Cleans video-style titles and channel names by stripping bracketed video or lyrics tags and
 * trailing channel suffixes, and splits a leading channel name off a title. extractTitle uses
 * cleanChannelName to widen its channel candidates. Cleaning that would leave a blank string falls
 * back to the input.
 */
package com.velnoro.platform.search

import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.domain.merge.mergeWithArtists

object TitleCleaner
{
    // Matches one bracketed tag with its leading spaces, e.g. "(Official Music Video)", "[HD]",
    // "(Lyric Video 2019)".
    private val VIDEO_TAG_PATTERN = Regex(
        """\s*[(\[]\s*(?:(?:official\s+)?(?:(?:hd|hq|4k|remastered)\s+)*(?:music\s+video|video|audio|lyric\s+video|lyrics\s+video|visuali[sz]er)(?:\s+\d{4})?|(?:video|audio)\s+oficial|hd|hq|4k|explicit)\s*[)\]]""",
        RegexOption.IGNORE_CASE,
    )
    // Also eats a following "| ..." segment, so "Song (Lyrics) | Extra" becomes "Song".
    private val LYRICS_TAG_PATTERN = Regex(
        """\s*[(\[]\s*lyrics?\s*[)\]](\s*\|.*)?""",
        RegexOption.IGNORE_CASE,
    )
    // Strips a trailing " - Topic" or a word like VEVO, e.g. "ArtistVEVO" becomes "Artist".
    private val CHANNEL_SUFFIX_PATTERN = Regex(
        """\s+-\s+Topic$|(Official\s*)?(VEVO|Music|Channel|TV|HQ|Band)$""",
        RegexOption.IGNORE_CASE,
    )
    private val TITLE_SEPARATORS = listOf(" - ", " – ", " — ", " − ")
    private val WHITESPACE_PATTERN = Regex("""\s+""")

    // A title made only of tags, like "(Official Video)", comes back unchanged.
    fun removeDecorations(title: String?): String? = title
        ?.takeIf(String::isNotBlank)
        ?.let { LYRICS_TAG_PATTERN.replace(it, " ") }
        ?.let { VIDEO_TAG_PATTERN.replace(it, " ") }
        ?.replace(WHITESPACE_PATTERN, " ")
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?: title

    fun cleanChannelName(channel: String?): String? = if (channel.isNullOrBlank()) channel else channel
        .trim()
        .let { CHANNEL_SUFFIX_PATTERN.replace(it, "").trim() }
        .takeIf(String::isNotBlank)
        ?: channel.trim()

    fun extractTitle(videoTitle: String?, channelName: String?): String? {
        val cleanedVideoTitle = videoTitle?.takeIf(String::isNotBlank) ?: return videoTitle
        val channel = channelName?.takeIf(String::isNotBlank) ?: return videoTitle

        val channelCandidates = buildSet {
            add(channel.trim())
            // Channel "ArtistVEVO" also tries "Artist", so "Artist - Song" gives "Song"; cleaned
            // names under 3 characters are skipped.
            cleanChannelName(channel)
                ?.takeIf { it.length >= 3 }
                ?.let { add(it) }
        }
        val lowercaseVideoTitle = cleanedVideoTitle.lowercase()

        channelCandidates.forEach { candidate ->
            val lowercaseCandidate = candidate.lowercase()
            TITLE_SEPARATORS.forEach { separator ->
                val prefix = lowercaseCandidate + separator
                // The first match leaving a non-blank title wins.
                if (lowercaseVideoTitle.startsWith(prefix)) {
                    val splitIndex = prefix.length
                    val title = cleanedVideoTitle.substring(splitIndex).trim()
                    if (title.isNotBlank()) return title
                }
            }
        }

        return videoTitle
    }

    // The merged track is dropped when mergeWithArtists returns null.
    fun mergeWith(track: TrackComparisonData, extraArtists: Collection<String>): List<TrackComparisonData> =
        listOfNotNull(track, track.mergeWithArtists(extraArtists))
}
