/*
 * Serializable record holding snapshot JSON, tied to a source type, a source instance key and a
 * tag id at that source.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotSyncPayload(
    val sourceType: String,
    val sourceInstanceSyncKey: String,
    val tagIdAtSource: String,
    val snapshotJson: String,
    val createdAtMs: Long
)
