/*
 * Maps a query row's track_id, title_norm and artist_norm columns onto typed Kotlin properties.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class EntanglementCandidateNormRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "title_norm") val titleNorm: String,
    @ColumnInfo(name = "artist_norm") val artistNorm: String,
)
