package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * A local edit kept across a collection-sync rebaseline, keyed like [SyncMetaEntity]
 * (entity_type, entity_key), with the payload that was written locally.
 */
@Entity(
    tableName = "sync_rebaseline_local_edits",
    primaryKeys = ["entity_type", "entity_key"]
)
data class SyncRebaselineLocalEditEntity(
    @ColumnInfo(name = "entity_type")
    val entityType: String,

    @ColumnInfo(name = "entity_key")
    val entityKey: String,

    @ColumnInfo(name = "payload_json")
    val payloadJson: String,

    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,

    @ColumnInfo(name = "writer_device_id")
    val writerDeviceId: String,
)
