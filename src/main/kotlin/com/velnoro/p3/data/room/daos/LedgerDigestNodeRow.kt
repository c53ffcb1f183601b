package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/** A bucket-layer cell of the ledger digest: one `(scope, entityType, bucket)`'s
 * digest sums plus its row count. */
data class LedgerDigestNodeRow(
    @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "entity_type") val entityType: String,
    @ColumnInfo(name = "bucket") val bucket: Int,
    @ColumnInfo(name = "row_count") val rowCount: Long,
    @ColumnInfo(name = "sum_h1") val sumH1: Long,
    @ColumnInfo(name = "sum_h2") val sumH2: Long,
)
