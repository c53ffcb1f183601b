/*
 * Defines the Room table entity_aliases, which maps an old sync id to a new one.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * The table is keyed by oldSyncId, so each old id maps to at most one new id, while several old
 * ids may share one new id.
 */
@Entity(tableName = "entity_aliases")
data class EntityAliasEntity(
    @PrimaryKey
    @ColumnInfo(name = "old_sync_id")
    val oldSyncId: String,
    @ColumnInfo(name = "new_sync_id")
    val newSyncId: String,
    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,
)
