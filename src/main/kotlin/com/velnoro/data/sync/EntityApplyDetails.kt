package com.velnoro.data.sync

import com.velnoro.domain.sync.collection.EntityRef

/**
 * Outcome of applying a single entity: whether it was applied, the references it could not
 * resolve, and whether its sync metadata should be recorded.
 */
data class EntityApplyDetails(
    val applied: Boolean,
    val missingRefs: List<EntityRef> = emptyList(),
    val recordSyncMeta: Boolean = true,
)
