/*
 * Holds one query result row, pairing a parent track id with `idAtSource`.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class CatalogIdentityCandidateRow(
    @ColumnInfo(name = "parentTrackId") val parentTrackId: Long,
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
)
