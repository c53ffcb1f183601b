/*
 * Serializable result of a metadata observation batch, holding one integer count named stored.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class MetadataObservationBatchResult(
    val stored: Int,
)
