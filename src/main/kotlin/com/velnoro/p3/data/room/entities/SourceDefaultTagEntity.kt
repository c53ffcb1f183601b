/*
 * Room join row that marks a tag as a default for a source instance; both links are cascading
 * foreign keys, so the row is deleted along with its source or its tag.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * source_id names the owning source instance, while tag_source_id names the source that holds the
 * tag. Together with tag_source and tag_id_at_source it must match a TagEntity key whose columns
 * are named differently, and onUpdate CASCADE copies changes to those tag columns into this row.
 */
@Entity(
    tableName = "source_default_tags",
    primaryKeys = ["source_id", "tag_source", "tag_source_id", "tag_id_at_source"],
    foreignKeys = [
        ForeignKey(
            entity = SourceInstanceEntity::class,
            parentColumns = ["id"],
            childColumns = ["source_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = TagEntity::class,
            parentColumns = ["tag_source", "source_id", "tag_id_at_source"],
            childColumns = ["tag_source", "tag_source_id", "tag_id_at_source"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
)
data class SourceDefaultTagEntity(
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_source") val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "tag_source_id") val tagSourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
)
