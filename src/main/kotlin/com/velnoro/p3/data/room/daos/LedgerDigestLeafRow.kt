package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/** A leaf-layer cell of the ledger digest: one entity's digest pair. */
data class LedgerDigestLeafRow(
    @ColumnInfo(name = "entity_key") val entityKey: String,
    @ColumnInfo(name = "digest_h1") val h1: Long,
    @ColumnInfo(name = "digest_h2") val h2: Long,
)
