package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** Which payload of an [ObservationEnvelope] is set. */
@Serializable
enum class ObservationKind {
    SEARCH_ATTEMPT,
    MATCH_ASSERTION,
    METADATA_FIELD,
}
