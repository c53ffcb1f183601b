package com.velnoro.platform.search

import com.velnoro.music.platform.SearchMatch

/**
 * Token-overlap filter for search results.
 *
 * Accepts a candidate if at least one of its tokens overlaps with the tokens from the
 * query. When the query yields no tokens, all candidates are returned.
 *
 * Stateless singleton.
 */
object BandcampFilterProvider : SearchFilter {
    override fun filter(candidates: List<SearchMatch>, query: String): List<SearchMatch>{
        val queryTokens = SearchTokenizer.tokenize(query)
        // A query that tokenizes to nothing turns filtering off instead of rejecting every
        // candidate.
        if (queryTokens.isEmpty()) return candidates
        return candidates.filter { match ->
            // Discard results with no word overlap with the query.
            // Use title + artist only.
            val candidateText = "${match.matchInfo?.title ?: ""} ${match.matchInfo?.artist ?: ""}"
            val candidateTokens = SearchTokenizer.tokenize(candidateText)
             // One shared token is enough to keep a candidate; album and other fields are never
             // compared.
             candidateTokens.any { it in queryTokens }
        }
    }
}
