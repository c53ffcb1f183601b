/*
 * Serializable record holding a userOverride string for one entity, identified by entity kind,
 * source type, source instance key and entity id, with an update time in milliseconds.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityOverrideSyncPayload(
    val entityKind: String,
    val sourceType: String,
    val sourceInstanceSyncKey: String,
    val entityIdAtSource: String,
    val userOverride: String,
    val updatedAtMs: Long,
)
