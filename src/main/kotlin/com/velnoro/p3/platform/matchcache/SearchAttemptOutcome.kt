package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** Outcome of one platform search. */
@Serializable
enum class SearchAttemptOutcome {
    MATCH_FOUND,
    NO_MATCH,
    ERROR,
}
