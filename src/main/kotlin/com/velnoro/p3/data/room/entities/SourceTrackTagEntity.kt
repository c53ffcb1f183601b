/*
 * Links a source track to a tag, at most once per track and tag, because the key spans only the
 * track id and the tag's three identifying columns.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * Deleting either the track or the tag removes the link. An update to the tag's key columns is
 * copied into the link, so it keeps pointing at the same tag.
 */
@Entity(
    tableName   = "source_track_tags",
    primaryKeys = ["source_track_id", "tag_source", "source_id", "tag_id_at_source"],
    foreignKeys = [
        ForeignKey(
            entity       = SourceTrackEntity::class,
            parentColumns = ["id"],
            childColumns  = ["source_track_id"],
            onDelete      = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity       = TagEntity::class,
            parentColumns = ["tag_source", "source_id", "tag_id_at_source"],
            childColumns  = ["tag_source", "source_id", "tag_id_at_source"],
            onDelete      = ForeignKey.CASCADE,
            onUpdate      = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * status is ACTIVE unless set.
 */
data class SourceTrackTagEntity(
    @ColumnInfo(name = "source_track_id")  val sourceTrackId: Long,
    @ColumnInfo(name = "tag_source")        val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id")         val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source")  val tagIdAtSource: String,
    @ColumnInfo(name = "status")            val status: CrossRefStatus = CrossRefStatus.ACTIVE,
)
