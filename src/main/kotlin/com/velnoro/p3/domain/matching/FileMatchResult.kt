package com.velnoro.p3.domain.matching

/**
 * Result of [FilePathIdentityMatcher.findFileMatch].
 *
 * Has the same shape as [CatalogMatchResult].
 */
sealed interface FileMatchResult {

    /**
     * The input has no usable local file path, or no file-backed source row
     * carries the input's normalised path. Remote URIs end up here without a
     * database query.
     */
    data object NoMatch : FileMatchResult

    /**
     * Exactly one track carries a file-backed source row whose path
     * normalises to the input's normalised path.
     */
    data class Matched(val trackId: Long) : FileMatchResult

    /**
     * Two or more tracks carry a file-backed source row with the input's
     * normalised path.
     */
    data class Conflict(val trackIds: Set<Long>) : FileMatchResult
}
