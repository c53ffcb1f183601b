package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * Lightweight usage companion for tags. Stores only {count, last_used_at} per source tag.
 *
 * The composite FK cascade-deletes stats when the parent tag row is removed.
 */
@Entity(
    tableName = "tag_usage_stats",
    primaryKeys = ["tag_source", "source_id", "tag_id_at_source"],
    foreignKeys = [
        ForeignKey(
            entity = TagEntity::class,
            parentColumns = ["tag_source", "source_id", "tag_id_at_source"],
            childColumns = ["tag_source", "source_id", "tag_id_at_source"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * Shares the tag's primary key, so each tag has at most one stats row, and a stats row can only be
 * inserted once its tag exists. Key changes on the tag carry over here through the update cascade.
 */
data class TagUsageStatsEntity(
    @ColumnInfo(name = "tag_source") val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,

    /** Number of times this tag has been used. */
    @ColumnInfo(name = "use_count") val useCount: Int,

    /** Timestamp of the most recent use. */
    @ColumnInfo(name = "last_used_at") val lastUsedAt: Long,
)
