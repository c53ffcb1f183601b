package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * One raw track-to-tag membership row.
 */
data class FlowFieldMembershipRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "tag_source") val tagSource: String,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String
)
