package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** Outcome of a reported match attempt. */
@Serializable
enum class MatchOutcome {
    SEARCH_MATCH,
    SEARCH_NO_MATCH,
    SEARCH_ERROR,
}
