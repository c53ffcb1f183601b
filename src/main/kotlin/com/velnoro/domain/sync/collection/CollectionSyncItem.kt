package com.velnoro.domain.sync.collection

/** One collection-sync entity, by type and key. */
data class CollectionSyncItem(
    val entityType: String,
    val entityKey: String,
)
