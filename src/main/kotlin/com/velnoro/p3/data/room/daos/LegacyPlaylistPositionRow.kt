package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

/** One row of the legacy playlist positions projection. `addedAt` and
 * `playlistItemIdAtSource` may be null. */
data class LegacyPlaylistPositionRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "tag_source") val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "position") val position: Int,
    @ColumnInfo(name = "added_at") val addedAt: Instant?,
    @ColumnInfo(name = "playlist_item_id_at_source") val playlistItemIdAtSource: String?,
    @ColumnInfo(name = "id_at_source") val idAtSource: String,
)
