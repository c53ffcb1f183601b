/*
 * Serializable holder for a batch of entity records, with the nextSince and hasMore fields.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionPullResponse(
    val entities: List<EntityRecord>,
    val nextSince: Long,
    val hasMore: Boolean,
)
