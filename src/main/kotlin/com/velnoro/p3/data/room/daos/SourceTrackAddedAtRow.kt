/*
 * Result row that Room fills by column name with a track's id at the source, its source track id
 * and when it was added.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

import kotlin.time.Instant

data class SourceTrackAddedAtRow(
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
    @ColumnInfo(name = "sourceTrackId") val sourceTrackId: Long,
    @ColumnInfo(name = "addedAt") val addedAt: Instant,
)
