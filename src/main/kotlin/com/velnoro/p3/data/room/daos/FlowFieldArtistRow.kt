package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * Raw artist-name row for one track.
 */
data class FlowFieldArtistRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "artist_name") val artistName: String
)
