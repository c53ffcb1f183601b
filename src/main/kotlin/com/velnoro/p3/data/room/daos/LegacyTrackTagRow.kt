/*
 * Room result row that pairs a track id with one tag, keyed by tag source type, source id and the
 * string ids at that source.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo
import com.velnoro.p3.data.room.entities.SourceTypeEntity

data class LegacyTrackTagRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "tag_source") val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "id_at_source") val idAtSource: String,
)
