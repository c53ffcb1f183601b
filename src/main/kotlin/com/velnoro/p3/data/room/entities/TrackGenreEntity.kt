/*
 * Links tracks to genres by genre name, so the join points at GenreEntity's name column instead of
 * a numeric id.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * One row per track and genre pair, and removing a track or a genre deletes its link rows through
 * CASCADE.
 */
@Entity(
    tableName = "track_genres",
    primaryKeys = ["track_id", "genre_name"],
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["track_id"],
            childColumns = ["track_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = GenreEntity::class,
            parentColumns = ["name"],
            childColumns = ["genre_name"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Both columns are indexed separately, so lookups by genre and cascade deletes from genres don't
 * scan the whole table.
 */
data class TrackGenreEntity(
    @ColumnInfo(name = "track_id", index = true) val trackId: Long,
    @ColumnInfo(name = "genre_name", index = true) val genreName: String
)
