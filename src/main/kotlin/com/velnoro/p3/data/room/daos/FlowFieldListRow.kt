package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * Raw flow-field tag-list row.
 */
data class FlowFieldListRow(
    @ColumnInfo(name = "tag_source") val tagSource: String,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "has_order") val hasOrder: Boolean
)
