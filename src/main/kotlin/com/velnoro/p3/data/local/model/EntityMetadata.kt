package com.velnoro.p3.data.local.model

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Room entity representing proposed metadata for a specific entity instance.
 *
 * Each row is a flat metadata item (source, key, value) that belongs to the
 * entity instance identified by entityId + entityType. No foreign key
 * constraints are declared on this table.
 */
@Entity(
    tableName = "entity_metadata"
)
/**
 * Leaving id at 0 lets Room assign the row id on insert. No unique constraint covers entityId,
 * entityType, source and metaKey, so one key can hold several rows, from different sources or
 * repeated by one source. Readers must expect more than one value per key.
 */
data class EntityMetadata(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,

    /**
     * ID of the entity this metadata describes, stored as a string.
     */
    @ColumnInfo(name = "entity_id")
    val entityId: String,

    /**
     * Type of entity this metadata describes.
     */
    @ColumnInfo(name = "entity_type")
    val entityType: MetadataEntityType,

    /**
     * Source type that proposed this metadata.
     */
    @ColumnInfo(name = "source")
    val source: SourceTypeEntity,

    /**
     * Optional ID of the specific source that provided this metadata.
     */
    @ColumnInfo(name = "source_id")
    val sourceId: Long?,

    /**
     * Metadata key.
     */
    @ColumnInfo(name = "meta_key")
    val metaKey: String,

    /**
     * Proposed metadata value as string.
     */
    @ColumnInfo(name = "meta_value")
    val metaValue: String
)
