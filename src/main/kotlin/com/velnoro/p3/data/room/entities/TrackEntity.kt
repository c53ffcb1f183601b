/*
 * Defines the tracks table row, whose Room-assigned track_id is the parent key for the album,
 * artist and genre link tables, next to a sync id, a normalized title and an update time.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.velnoro.data.sync.UlidGenerator as SyncIdGenerator
import kotlinx.datetime.LocalDate

/**
 * A trackId of 0 counts as unset under autoGenerate, so SQLite assigns the id on insert. Each
 * construction that omits syncId calls newUlid for a fresh value, while the column default '' only
 * covers rows inserted without going through this class. titleNorm, syncProvisional and
 * updatedAtMs default to '', false and 0.
 */
@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "track_id") val trackId: Long = 0L,
    @ColumnInfo(name = "sync_id", defaultValue = "''") val syncId: String = SyncIdGenerator.newUlid(),
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "bpm") val bpm: Float?,
    @ColumnInfo(name = "key_note") val keyNote: String?,
    @ColumnInfo(name = "release_date") val releaseDate: LocalDate?,
    @ColumnInfo(name = "label") val label: String?,
    @ColumnInfo(name = "duration_seconds") val durationSeconds: Int?,
    @ColumnInfo(name = "star_rating") val starRating: Int?,
    @ColumnInfo(name = "comments") val comments: String?,
    @ColumnInfo(name = "color_id") val colorId: Int? = null,
    @ColumnInfo(name = "track_cover_image_id") val coverImageId: Long? = null,
    @ColumnInfo(name = "last_non_tangle_added_at") val lastNonTangleAddedAt: Long? = null,
    @ColumnInfo(name = "title_norm", defaultValue = "''") val titleNorm: String = "",
    @ColumnInfo(name = "sync_provisional", defaultValue = "0") val syncProvisional: Boolean = false,
    @ColumnInfo(name = "updated_at_ms", defaultValue = "0") val updatedAtMs: Long = 0L
)
