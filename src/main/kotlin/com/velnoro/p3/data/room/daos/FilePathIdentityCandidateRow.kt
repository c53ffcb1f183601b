/*
 * Maps a query row's parentTrackId and idAtSource columns onto typed Kotlin properties.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class FilePathIdentityCandidateRow(
    @ColumnInfo(name = "parentTrackId") val parentTrackId: Long,
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
)
