/*
 * Serializable holder for one batch of EntityRecord items, with hasMore, highestServerSeq and two
 * optional strings defaulting to null.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionSnapshotResponse(
    val entities: List<EntityRecord>,
    val afterType: String? = null,
    val afterKey: String? = null,
    val hasMore: Boolean,
    val highestServerSeq: Long
)
