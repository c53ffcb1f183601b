package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Record of one search attempt on [searchedPlatform] for [query], with its
 * [outcome] and the [searchPass] it belonged to.
 */
@Serializable data class SearchAttemptObservation(
    val subject: ObservationSubject? = null,
    val searchedPlatform: SourceType,
    val query: String,
    val foundTrackId: String? = null,
    val outcome: SearchAttemptOutcome,
    val searchPass: SearchPass,
)
