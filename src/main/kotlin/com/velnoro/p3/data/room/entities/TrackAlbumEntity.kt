/*
 * Links tracks to albums in a many-to-many join table, one row per track and album pair.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * The composite key lets each track and album pair appear only once, and deleting the track or the
 * album row removes its link rows through CASCADE.
 */
@Entity(
    tableName = "track_albums",
    primaryKeys = ["track_id", "album_id"],
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["track_id"],
            childColumns = ["track_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["album_id"],
            childColumns = ["album_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Each column has its own index, so lookups by album_id alone don't need the composite key.
 */
data class TrackAlbumEntity(
    @ColumnInfo(name = "track_id", index = true) val trackId: Long,
    @ColumnInfo(name = "album_id", index = true) val albumId: Long
)
