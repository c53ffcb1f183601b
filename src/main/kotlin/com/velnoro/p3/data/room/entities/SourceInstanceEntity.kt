/*
 * Room entity for the source_instances table: each row records one source, with its type, status,
 * sync key, optional name and root path, and sync bookkeeping such as the pending-change count and
 * the time of the last successful sync.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import kotlin.time.Instant

/**
 * The sync_key SQL default matches the Kotlin default, so rows inserted by SQL and by Kotlin
 * agree; id 0 lets Room assign the key on insert.
 */
@Entity(tableName = "source_instances")
data class SourceInstanceEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,

    @ColumnInfo(name = "type")
    val type: SourceTypeEntity,
    
    @ColumnInfo(name = "sync_key", defaultValue = "''")
    val syncKey: String = "",

    @ColumnInfo(name = "status")
    val status: SourceStatusEntity,
    
    @ColumnInfo(name = "name")
    val name: String? = null,

    @ColumnInfo(name = "root_path")
    val rootPath: String? = null,

    @ColumnInfo(name = "updated_at")
    val updatedAt: Instant? = null,

    @ColumnInfo(name = "pending_changes")
    val pendingChanges: Int = 0,

    @ColumnInfo(name = "last_successful_sync_at")
    val lastSuccessfulSyncAt: Instant? = null
)
