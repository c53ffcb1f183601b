package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.platform.search.MatchFinder
import com.velnoro.platform.search.SearchResultSaver

/** Scores, filters and picks artwork for platform search candidates during capture. */
object CandidateSelector {

    private val KNOWN_PLATFORMS = setOf(
        "Spotify", "Tidal", "AppleMusic", "YouTube", "Soundcloud", "Bandcamp",
    )

    /** Score at or above the match threshold. */
    fun isConfident(candidate: CapturePlatformSearchCandidate): Boolean =
        candidate.score >= 0.6

    /**
     * Best similarity score between the reference (title/artist) and a candidate,
     * trying the common variants of each.
     */
    fun bestScore(
        title: String?,
        trackArtists: List<String>,
        label: String?,
        candidateTitle: String?,
        candidateArtists: List<String>,
        candidateLabel: String?,
    ): Double {
        // A blank title on either side scores 0.0, so such a pair never matches.
        if (title.isNullOrBlank() || candidateTitle.isNullOrBlank()) return 0.0

        // Replace each candidate artist with the track artist whose tokens form its prefix,
        // so shortened credits still match the full names.
        val normalized = candidateArtists.map { candidateArtist ->
            trackArtists.firstOrNull { isTokenPrefix(it, candidateArtist) } ?: candidateArtist
        }
        // Rescored only when the prefix substitution changed at least one artist. Otherwise 0.0
        // lets the plain score win the maxOf below.
        val roleNormalized = normalized.takeIf { it != candidateArtists }
            ?.let { score(title, trackArtists, label, candidateTitle, it, candidateLabel) }
            ?: 0.0
        val base = maxOf(
            score(title, trackArtists, label, candidateTitle, candidateArtists, candidateLabel),
            roleNormalized,
        )
        // Retry with the stripped titles when stripping changed either one.
        val strippedTitle = QueryScorer.stripFeatSuffix(title)
        val strippedCandidateTitle = QueryScorer.stripFeatSuffix(candidateTitle)
        return if (strippedTitle == title && strippedCandidateTitle == candidateTitle) {
            base
        } else {
            // The stripped retry always uses the prefix-substituted artists, not the raw candidate
            // artists.
            maxOf(base, score(strippedTitle, trackArtists, label, strippedCandidateTitle, normalized, candidateLabel))
        }
    }

    /** [full] begins with [prefix] as whole token runs, and is longer. */
    private fun isTokenPrefix(prefix: String, full: String): Boolean {
        val p = QueryScorer.tokenize(prefix)
        val c = QueryScorer.tokenize(full)
        // The prefix needs strictly fewer tokens, so an identical name or an empty prefix does not
        // count.
        return p.isNotEmpty() && p.size < c.size && c.take(p.size) == p
    }

    /**
     * Only title and artists are compared: the comparison data has no label field, so [label] and
     * [candidateLabel] take no part. The other fields are null or empty.
     */
    private fun score(
        title: String,
        trackArtists: List<String>,
        label: String?,
        candidateTitle: String,
        candidateArtists: List<String>,
        candidateLabel: String?,
    ): Double = TrackComparisonData(
        trackId = 0L, title = title, artists = trackArtists,
        albumNames = emptyList(), bpm = null, key = null,
        releaseDate = null, durationSeconds = null,
    ).let { reference ->
        SimilarityScorer.compare(reference, TrackComparisonData(
            trackId = 1L, title = candidateTitle, artists = candidateArtists,
            albumNames = emptyList(), bpm = null, key = null,
            releaseDate = null, durationSeconds = null,
        )).score
    }

    /**
     * Same 0.6 threshold as isConfident, but applied to the computed score instead of the
     * candidate's stored score.
     */
    fun isMatch(
        title: String?,
        trackArtists: List<String>,
        label: String?,
        candidateTitle: String?,
        candidateArtists: List<String>,
        candidateLabel: String?,
    ): Boolean =
        bestScore(title, trackArtists, label, candidateTitle, candidateArtists, candidateLabel) >= 0.6

    fun filterConfident(
        candidates: List<CapturePlatformSearchCandidate>,
    ): List<CapturePlatformSearchCandidate> {
        return candidates.filter { isConfident(it) }
    }

    /** Cover URL for one candidate; YouTube results fall back to a thumbnail built from their id. */
    fun resolveArtwork(candidate: CapturePlatformSearchCandidate): String? {
        // The URL is trimmed, and a blank URL counts as missing and falls through to the YouTube
        // fallback.
        candidate.artworkUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (candidate.platform.equals("YouTube", ignoreCase = true)) {
            return MatchFinder.youtubeThumbnailUrl(candidate.idAtSource)
        }
        return null
    }

    /**
     * Picks the most useful artwork from the loaded candidates for this capture.
     *
     * Preference follows [SearchResultSaver.supportedSourceTypes]. Only confident candidates
     * count.
     */
    fun findBestArtwork(
        candidates: List<CapturePlatformSearchCandidate>,
    ): String? {
        val byPlatform = candidates
            .filter { isConfident(it) }
            .mapNotNull { candidate -> resolveArtwork(candidate)?.let { candidate.platform to it } }
            .groupBy({ it.first }, { it.second })
        if (byPlatform.isEmpty()) return null
        // A platform string must equal a source type name exactly. If none matches, the first
        // platform seen wins, because groupBy keeps insertion order.
        return SearchResultSaver.supportedSourceTypes
            .firstNotNullOfOrNull { byPlatform[it.name]?.firstOrNull() }
            ?: byPlatform.values.firstOrNull()?.firstOrNull()
    }

    /** [candidate] with its cover filled in, borrowed from a sibling result if it lacks one. */
    fun withArtwork(
        candidate: CapturePlatformSearchCandidate,
        others: List<CapturePlatformSearchCandidate>,
    ): CapturePlatformSearchCandidate {
        val own = resolveArtwork(candidate)
        // Returns the same instance when the URL needed no trimming.
        if (own != null) return if (candidate.artworkUrl == own) candidate else candidate.copy(artworkUrl = own)
        // Only confident siblings lend artwork. The candidate itself resolves to null here. It is
        // returned unchanged when nothing is found.
        val borrowed = findBestArtwork(others + candidate) ?: return candidate
        return candidate.copy(artworkUrl = borrowed)
    }

    /**
     * True when there are confident candidates, none of them has a cover, and at least one
     * comes from a known platform.
     */
    fun hasKnownPlatform(candidates: List<CapturePlatformSearchCandidate>): Boolean {
        val confident = filterConfident(candidates)
        if (confident.isEmpty()) return false
        if (confident.any { resolveArtwork(it) != null }) return false
        // Trimmed but case-sensitive, unlike the YouTube check in resolveArtwork.
        return confident.any { it.platform.trim() in KNOWN_PLATFORMS }
    }

}
