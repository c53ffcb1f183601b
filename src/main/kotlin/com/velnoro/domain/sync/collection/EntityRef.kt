package com.velnoro.domain.sync.collection

/**
 * Identifies an entity by its type and key.
 */
data class EntityRef(
    val entityType: String,
    val entityKey: String,
)
