/*
 * Serializable wrapper that carries the per-item results of an observation batch as a single list.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
data class ObservationBatchResult(
    val results: List<ObservationItemResult>,
)
