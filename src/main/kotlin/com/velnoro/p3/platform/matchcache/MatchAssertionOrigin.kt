package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** What made two tracks count as the same. */
@Serializable
enum class MatchAssertionOrigin {
    SEARCH_CONFIRMED,
    MANUAL_MERGE,
    SYNC_MERGE,
}
