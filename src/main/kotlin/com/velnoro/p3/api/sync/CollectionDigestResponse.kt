/*
 * Serializable reply pairing per-key Long counts with the highest server sequence number.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionDigestResponse(
    val counts: Map<String, Long>,
    val highestServerSeq: Long,
)
