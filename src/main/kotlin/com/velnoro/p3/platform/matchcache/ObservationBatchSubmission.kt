package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * Outer wrapper for a batch of observations.
 *
 * schemaVersion defaults to 1 and is only written when it differs from that default.
 */
@Serializable
data class ObservationBatchSubmission(
    val schemaVersion: Int = 1,
    val clientInstanceId: String,
    val observations: List<ObservationEnvelope>,
)
