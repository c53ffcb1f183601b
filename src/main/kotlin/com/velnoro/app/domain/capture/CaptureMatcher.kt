/*
 * Rebuilds a platform search match from a stored capture candidate. toSearchResult wraps the
 * result of toSearchMatch with trimmed title and artist metadata and the candidate score, keyed by
 * the parsed platform. Bandcamp matches are assembled directly from the candidate's numeric id.
 * Other platforms are looked up through MatchFinder with the id, or for Discogs the candidate URL,
 * and the candidate's URL is then copied onto the result. An unknown platform, blank id or failed
 * lookup gives null rather than an exception.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampTrackMatch
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.platform.search.MatchFinder
import com.velnoro.platform.search.SearchContext

/**
 * Maps a persisted capture search candidate back into a [SearchContext] and its platform [SearchMatch].
 */
object CaptureMatcher {

    /**
     * Null when the platform is unknown, no match can be rebuilt, or the trimmed title is blank; a
     * title of "  " gives null even after a successful match.
     */
    fun toSearchResult(candidate: CapturePlatformSearchCandidate): SearchContext? {
        val sourceType = parsePlatform(candidate.platform) ?: return null
        val match = toSearchMatch(candidate) ?: return null
        val title = candidate.title.trim()
        if (title.isEmpty()) return null
        return SearchContext(
            metadata = TrackMetadata(
                title = title,
                artists = candidate.artists.map(String::trim).filter(String::isNotEmpty),
                album = CandidateAlbums.album(candidate),
            ),
            matches = mapOf(sourceType to match),
            score = candidate.score,
        )
    }

    /** Rebuilds the platform match for a candidate, or null when it can't be resolved. */
    fun toSearchMatch(candidate: CapturePlatformSearchCandidate): SearchMatch? {
        val sourceType = parsePlatform(candidate.platform) ?: return null
        if (candidate.idAtSource.trim().isEmpty()) return null
        val album = CandidateAlbums.album(candidate)

        if (sourceType == SourceType.Bandcamp) {
            // Bandcamp ids must parse as a Long, so "abc" returns null.
            val trackId = candidate.idAtSource.trim().toLongOrNull() ?: return null
            val trackUrl = candidate.url?.trim()?.takeIf { it.isNotEmpty() }
                ?: "https://bandcamp.com/track/$trackId"
            // Values the candidate doesn't hold become zero or null, and the band name is the
            // first non-blank trimmed artist, or empty when there is none.
            val bandcamp = BandcampTrackMatch(
                name = candidate.title.trim(),
                bandName = candidate.artists.map(String::trim).firstOrNull { it.isNotEmpty() }.orEmpty(),
                type = "t",
                bandId = candidate.bandId ?: 0L,
                id = trackId,
                artId = 0L,
                imgId = null,
                img = candidate.artworkUrl,
                durationSeconds = 0L,
                streamingUrl = null,
                album = album,
            )
            return SearchMatch.BandcampMatch(trackUrl, bandcamp)
        }

        // A blank title becomes null here, whereas toSearchResult rejects it outright.
        val metadata = TrackMetadata(
            title = candidate.title.trim().ifEmpty { null },
            artists = candidate.artists.map(String::trim).filter(String::isNotEmpty),
            album = album,
        )

        val resolveUrl = resolveSourceUrl(sourceType, candidate) ?: return null
        val base = MatchFinder.findMatch(sourceType, resolveUrl, metadata) ?: return null
        return withCandidateUrl(base, candidate)
    }

    /**
     * Compares the trimmed text with enum names ignoring case, so " bandcamp " maps to
     * SourceType.Bandcamp.
     */
    private fun parsePlatform(raw: String): SourceType? =
        SourceType.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }

    private fun resolveSourceUrl(sourceType: SourceType, candidate: CapturePlatformSearchCandidate): String? {
        val id = candidate.idAtSource.trim()
        if (id.isEmpty()) return null

        // Discogs resolves through the candidate's own URL when one is present.
        if (sourceType == SourceType.Discogs) {
            candidate.url?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
        }

        // Platforms other than Discogs, and Discogs without a usable URL, resolve by the trimmed
        // id.
        return id
    }

    private fun withCandidateUrl(match: SearchMatch, candidate: CapturePlatformSearchCandidate): SearchMatch {
        // Without a non-blank candidate URL the match is returned unchanged; Spotify, Tidal and
        // plain-text matches are kept as they are either way.
        val permalink = candidate.url?.trim()?.takeIf(String::isNotEmpty) ?: return match
        return when (match) {
            is SearchMatch.BandcampMatch -> match.copy(webUrl = permalink)
            is SearchMatch.DiscogsMatch -> match.copy(releaseUrl = permalink)
            is SearchMatch.SearchMatchEntry -> match.copy(permalinkUrl = permalink)
            is SearchMatch.YouTubeMatch -> match.copy(url = permalink)
            is SearchMatch.SpotifyMatch -> match
            is SearchMatch.TidalMatch -> match
            is SearchMatch.AppleMusicResult -> match.copy(match = match.match.copy(trackViewUrl = permalink))
            is SearchMatch.PlainTextMatch -> match
        }
    }
}
