/*
 * Room entity for the source_tracks table: each row holds one source's view of a track, with its
 * identifier at that source and that source's metadata. The row links a parent TrackEntity to the
 * SourceInstanceEntity it came from, and optionally to an AlbumEntity. Nothing here stops several
 * rows from sharing one parent track.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.PrimaryKey
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Deleting the parent track or the source instance also deletes these rows. Deleting an album only
 * clears album_id, so the track row survives without its album link.
 */
@Entity(
    tableName = "source_tracks",
    foreignKeys = [
        ForeignKey(
            entity = TrackEntity::class,
            parentColumns = ["track_id"],
            childColumns = ["parent_track_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = SourceInstanceEntity::class,
            parentColumns = ["id"],
            childColumns = ["source_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["album_id"],
            childColumns = ["album_id"],
            onDelete = ForeignKey.SET_NULL
        )
    ]
)
/**
 * albumId must stay nullable because the SET_NULL action writes null into it. Making it non-null
 * would make album deletes fail. createdAt and updatedAt have no defaults, so every caller must
 * supply both.
 */
data class SourceTrackEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,

    @ColumnInfo(name = "parent_track_id")
    val parentTrackId: Long,

    @ColumnInfo(name = "source_type")
    val sourceType: SourceTypeEntity,

    @ColumnInfo(name = "source_id")
    val sourceId: Long,

    @ColumnInfo(name = "id_at_source")
    val idAtSource: String,

    @ColumnInfo(name = "local_observation_subject_id")
    val localObservationSubjectId: String? = null,

    @ColumnInfo(name = "album_id")
    val albumId: Long? = null,

    @ColumnInfo(name = "track_cover_image_id")
    val trackCoverImageId: Long? = null,

    @ColumnInfo(name = "title")
    val title: String?,

    // Stored as JSON
    @ColumnInfo(name = "artists_json")
    val artistsJson: String?,

    @ColumnInfo(name = "album_name")
    val albumName: String?,

    @ColumnInfo(name = "duration_seconds")
    val durationSeconds: Int?,

    @ColumnInfo(name = "bpm")
    val bpm: Float?,

    @ColumnInfo(name = "key_note")
    val keyNote: String?,

    @ColumnInfo(name = "release_date")
    val releaseDate: LocalDate?,

    @ColumnInfo(name = "label")
    val label: String?,

    @ColumnInfo(name = "star_rating")
    val starRating: Int? = null,

    @ColumnInfo(name = "comments")
    val comments: String? = null,

    @ColumnInfo(name = "color_id")
    val colorId: Int? = null,

    @ColumnInfo(name = "created_at")
    val createdAt: Instant,

    @ColumnInfo(name = "updated_at")
    val updatedAt: Instant
)
