/*
 * Models three kinds of track-matching evidence as a sealed hierarchy, so a `when` over it can be
 * exhaustive: a platform search and its outcome, an asserted pairing of two tracks, or one
 * observed metadata field.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType

sealed interface MatchEvidence {
    data class SearchAttempt(
        val subject: TrackKey? = null,
        val searchedPlatform: SourceType,
        val query: String,
        val foundTrackId: String? = null,
        val outcome: SearchAttemptOutcome,
        val searchPass: SearchPass
    ) : MatchEvidence

    data class MatchAssertion(
        val left: TrackKey,
        val right: TrackKey,
        val origin: MatchAssertionOrigin
    ) : MatchEvidence

    data class MetadataField(
        val subject: TrackKey,
        val field: MetadataObservationField,
        val value: MetadataObservationValue
    ) : MatchEvidence
}
