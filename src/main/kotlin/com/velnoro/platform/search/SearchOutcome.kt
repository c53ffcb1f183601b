package com.velnoro.platform.search

/**
 * Result of a cross-platform search operation — a typed report, not a tuple.
 *
 * The variants that ran a search carry [queries] so callers can log
 * what was searched regardless of outcome.
 */
sealed interface SearchOutcome {

    /** A match was found. */
    data class Found(
        val track: FoundPlatformTrack,
        val score: Double,
        val fromIdMap: Boolean,
        val queries: List<String>,
    ) : SearchOutcome

    /**
     * Searches ran but produced no accepted match.
     * Carries the best candidate found, if any, and its score.
     */
    data class NotFound(
        val bestCandidateId: String?,
        val bestScore: Double?,
        val queries: List<String>,
    ) : SearchOutcome

    /** The caller doesn't have the target platform connected. */
    data object NotConnected : SearchOutcome

    /** A search can't be run on the target platform. */
    data object CantSearch : SearchOutcome

    /** Track has no searchable identity. */
    data object NotSearchable : SearchOutcome

    /** Failure during the search attempt. */
    data class Failed(
        val queries: List<String>,
        val reason: SearchFailureReason,
    ) : SearchOutcome
}
