package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * A pulled change that could not be applied yet and is parked here.
 * [blockedOnType] / [blockedOnKey] name the entity it is waiting on.
 */
@Entity(tableName = "sync_inbox")
data class SyncInboxEntity(
    @PrimaryKey @ColumnInfo(name = "server_seq")
    val serverSeq: Long,

    @ColumnInfo(name = "entity_type")
    val entityType: String,

    @ColumnInfo(name = "entity_key")
    val entityKey: String,

    @ColumnInfo(name = "payload_json")
    val payloadJson: String,

    @ColumnInfo(name = "deleted")
    val deleted: Boolean,

    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,

    @ColumnInfo(name = "writer_device_id")
    val writerDeviceId: String,

    @ColumnInfo(name = "received_at_ms")
    val receivedAtMs: Long,

    @ColumnInfo(name = "blocked_on_type")
    val blockedOnType: String? = null,

    @ColumnInfo(name = "blocked_on_key")
    val blockedOnKey: String? = null,

    /** Times this change was deferred. */
    @ColumnInfo(name = "attempt_count", defaultValue = "0")
    val attemptCount: Int = 0,

    /**
     * Epoch-ms of the first deferral, or 0 when never deferred.
     */
    @ColumnInfo(name = "first_deferred_at_ms", defaultValue = "0")
    val firstDeferredAtMs: Long = 0
)
