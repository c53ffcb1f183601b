/*
 * Serializable wrapper that groups a list of metadata observation submissions into one batch.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MetadataObservationBatchSubmission(
    val observations: List<MetadataObservationSubmission>,
)
