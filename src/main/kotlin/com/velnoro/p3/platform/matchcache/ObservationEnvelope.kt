/*
 * Carries one client observation with an id, namespace and kind tag, plus optional search-attempt,
 * match-assertion or metadata-field payloads.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * The payload fields default to null, so kotlinx deserialization accepts input that omits them.
 */
@Serializable
data class ObservationEnvelope(
    val clientObservationId: String,
    val fingerprintNamespace: String,
    val kind: ObservationKind,
    val searchAttempt: SearchAttemptObservation? = null,
    val matchAssertion: MatchAssertionObservation? = null,
    val metadataField: MetadataFieldObservation? = null,
)
