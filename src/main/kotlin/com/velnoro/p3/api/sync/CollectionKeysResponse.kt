package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

// Paginated response for keys listing
@Serializable
data class CollectionKeysResponse(
    val keys: List<String>,
    val hasMore: Boolean,
)
