package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * Raw list-presentation row: a tag's key columns together with its name.
 */
data class FlowFieldListPresentationRow(
    @ColumnInfo(name = "tag_source") val tagSource: String,
    @ColumnInfo(name = "source_id") val sourceId: Long,
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    val name: String,
)
