/*
 * Row shape for getAlbumNamesForTracks; its column names match that query's aliases.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class TrackAlbumNameRow(
    @ColumnInfo(name = "track_id")
    val trackId: Long,
    @ColumnInfo(name = "album_name")
    val albumName: String,
)
