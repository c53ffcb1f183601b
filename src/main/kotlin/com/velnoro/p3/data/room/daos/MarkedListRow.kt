package com.velnoro.p3.data.room.daos

/** Minimal projection of a marked-list row. */
data class MarkedListRow(
    val rowId: Long,
    val tagSource: String,
    val sourceId: Long,
    val tagIdAtSource: String,
)
