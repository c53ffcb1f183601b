package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * Marks a collection row as dirty, keyed by its table name and row id, with a sequence number.
 */
@Entity(
    tableName = "collection_dirty",
    primaryKeys = ["tbl", "row_id"],
)
/**
 * The key is the pair of tbl and row_id, so each row of a table holds at most one mark.
 */
data class CollectionDirtyEntity(
    @ColumnInfo(name = "tbl")
    val table: String,
    @ColumnInfo(name = "row_id")
    val rowId: Long,
    @ColumnInfo(name = "seq")
    val seq: Long,
)
