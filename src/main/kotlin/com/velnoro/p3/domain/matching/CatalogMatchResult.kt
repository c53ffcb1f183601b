package com.velnoro.p3.domain.matching

/**
 * Result of [CatalogIdentityMatcher.findCatalogMatch].
 */
sealed interface CatalogMatchResult {

    /**
     * The input has no usable Spotify catalogue id, or no stored source row
     * of the counterpart Spotify type carries it.
     */
    data object NoMatch : CatalogMatchResult

    /**
     * Exactly one track carries a source row with the input's catalogue id.
     */
    data class Matched(val trackId: Long) : CatalogMatchResult

    /**
     * Two or more tracks carry a source row with the input's catalogue id.
     * [trackIds] holds the ids of those tracks.
     */
    data class Conflict(val trackIds: Set<Long>) : CatalogMatchResult
}
