/*
 * Keeps at most one failure record per entity type and key, with its reason, failure time in
 * milliseconds and an optional payload hash.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

@Entity(
    tableName   = "sync_dead_letter",
    primaryKeys = ["entity_type", "entity_key"],
)
data class SyncDeadLetterEntity(
    @ColumnInfo(name = "entity_type")  val entityType: String,
    @ColumnInfo(name = "entity_key")   val entityKey: String,
    @ColumnInfo(name = "payload_hash") val payloadHash: String?,
    @ColumnInfo(name = "reason")       val reason: String,
    @ColumnInfo(name = "failed_at_ms") val failedAtMs: Long,
)
