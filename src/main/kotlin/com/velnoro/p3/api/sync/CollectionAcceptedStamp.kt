/*
 * Serializable record of one entity's type, key and update time in milliseconds.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionAcceptedStamp(
    val entityType: String,
    val entityKey: String,
    val updatedAtMs: Long,
)
