/*
 * Records where a source track sits within a tag, one row per track, tag and position, so one
 * track can hold several positions in the same tag.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import kotlin.time.Instant

/**
 * With position in the key, a second position for the same track adds a row, while a repeated
 * position for that track and tag collides. Deleting the track or the tag removes these rows, and
 * a change to the tag's three key columns is copied into them.
 */
@Entity(
    tableName   = "source_track_playlist_positions",
    primaryKeys = ["source_track_id", "tag_source", "source_id", "tag_id_at_source", "position"],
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
 * addedAt and playlistItemIdAtSource may be absent, and a new row starts ACTIVE unless a status is
 * given.
 */
data class SourceTrackPlaylistPositionEntity(
    @ColumnInfo(name = "source_track_id") val sourceTrackId: Long,
    @ColumnInfo(name = "tag_source")      val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id")       val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "position")        val position: Int,
    @ColumnInfo(name = "added_at")        val addedAt: Instant? = null,
    @ColumnInfo(name = "playlist_item_id_at_source") val playlistItemIdAtSource: String? = null,
    @ColumnInfo(name = "status")          val status: CrossRefStatus = CrossRefStatus.ACTIVE,
)
