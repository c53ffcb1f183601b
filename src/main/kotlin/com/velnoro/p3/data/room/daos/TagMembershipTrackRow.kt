/*
 * Holds one query result row linking a tag, identified by tag source, source id and tag id at
 * source, to a track id.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

import com.velnoro.p3.data.room.entities.SourceTypeEntity

data class TagMembershipTrackRow(
    @ColumnInfo(name = "tag_source")
    val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "source_id")
    val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source")
    val tagIdAtSource: String,
    @ColumnInfo(name = "track_id")
    val trackId: Long
)
