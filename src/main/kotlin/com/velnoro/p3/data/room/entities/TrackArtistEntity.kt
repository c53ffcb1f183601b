/*
 * Links tracks to artists by artist name, not by a numeric id, so the join points at
 * ArtistEntity's name column.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * The key uses the raw artist_name, not the normalized form, so names that differ only in spelling
 * or case become separate rows; deleting a track or an artist cascades to these rows.
 */
@Entity(
    tableName = "track_artists",
    primaryKeys = ["track_id", "artist_name"],
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["track_id"],
            childColumns = ["track_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = ArtistEntity::class,
            parentColumns = ["name"],
            childColumns = ["artist_name"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * artist_name_norm and position take SQL defaults ('' and 0), so rows written without them still
 * fill both non-null columns; position is not part of the key.
 */
data class TrackArtistEntity(
    @ColumnInfo(name = "track_id", index = true) val trackId: Long,
    @ColumnInfo(name = "artist_name", index = true) val artistName: String,
    @ColumnInfo(name = "artist_name_norm", index = true, defaultValue = "''") val artistNameNorm: String = "",
    @ColumnInfo(name = "position", defaultValue = "0") val position: Int = 0
)
