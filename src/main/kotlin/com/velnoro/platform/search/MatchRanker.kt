/*
 * Ranks search matches against a request by turning both sides into comparison data, scoring each
 * pair with MergeMatcher.match and sorting by descending score.
 */
package com.velnoro.platform.search

import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchRequest

object MatchRanker {
    /**
     * Scores every match against the request and returns them with the best score first.
     */
    fun rankMatchesForRequest(
        request: SearchRequest,
        matches: List<SearchMatch>
    ): List<Pair<SearchMatch, SimilarityScorer.MergeScore>> = rankMatches(request.toMergeTrack(), matches)

    fun rankMatches(
        track: TrackComparisonData?,
        matches: List<SearchMatch>
    ): List<Pair<SearchMatch, SimilarityScorer.MergeScore>> {
        // A request that cannot be converted produces an empty result, not unscored matches.
        if (track == null) return emptyList()

        val converted = matches.map { match -> match to match.toMergeTrack() }
        // Artists from every match are pooled and passed to each comparison.
        val matchArtists = converted.flatMap { it.second.artists }
        return converted
            .map { (match, candidate) -> match to MergeMatcher.match(track, candidate, matchArtists) }
            .sortedByDescending { it.second.score }
    }
}
