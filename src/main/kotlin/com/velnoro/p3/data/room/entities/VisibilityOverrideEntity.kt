/*
 * Defines the Room table that holds one visibility override row for each combination of entity
 * kind, source type, source id and source-side entity id.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * Per-entity visibility override, keyed on the
 * `(entityKind, sourceType, sourceId, entityIdAtSource)` composite.
 */
@Entity(
    tableName = "visibility_overrides",
    primaryKeys = ["entity_kind", "source_type", "source_id", "entity_id_at_source"],
)
/**
 * All four key columns together form the primary key, so a row repeating the same four values
 * collides with the existing one; updatedAtMs is 0 when the caller omits it.
 */
data class VisibilityOverrideEntity(
    @ColumnInfo(name = "entity_kind") val entityKind: VisibilityOverrideEntityKind,
    @ColumnInfo(name = "source_type") val sourceType: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "entity_id_at_source") val entityIdAtSource: String,
    @ColumnInfo(name = "user_override") val userOverride: String,
    @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long = 0,
)
