/*
 * Pairs a track_id column with an AlbumEntity whose columns Room reads from the same result row
 * through @Embedded.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo
import androidx.room3.Embedded

import com.velnoro.p3.data.room.entities.AlbumEntity

data class TrackAlbumWithAlbum(
    @ColumnInfo(name = "track_id")
    val trackId: Long,
    @Embedded
    val album: AlbumEntity,
)
