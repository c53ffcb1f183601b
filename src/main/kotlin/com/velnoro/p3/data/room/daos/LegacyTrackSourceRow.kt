/*
 * Room result row that maps these snake_case columns onto a track's link to one source; a NULL
 * album_id_at_source becomes null.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo
import com.velnoro.p3.data.room.entities.SourceTypeEntity

data class LegacyTrackSourceRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "source_type") val sourceType: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "id_at_source") val idAtSource: String,
    @ColumnInfo(name = "album_id_at_source") val albumIdAtSource: String?,
)
