/*
 * Serializable response with per-key counts and the highest server sequence; the later fields have
 * defaults, so payloads that omit them still decode.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionCoverageResponse(
    val counts: Map<String, Long>,
    val highestServerSeq: Long,
    val sourceCounts: Map<String, Map<String, Long>> = emptyMap(),
    val liveRecordCount: Long = 0,
    val typeDigests: Map<String, CollectionDigestValue>? = null
)
