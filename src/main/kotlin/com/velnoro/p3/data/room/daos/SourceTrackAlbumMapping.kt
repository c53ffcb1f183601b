package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * One row: which album a track is linked to at a source.
 */
data class SourceTrackAlbumMapping(
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
    @ColumnInfo(name = "albumIdAtSource") val albumIdAtSource: String,
)
