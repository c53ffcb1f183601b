/*
 * Room row linking a local album to its id within one source instance. Deleting the album or the
 * source instance removes the link through cascading foreign keys.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey

/**
 * All four columns form the key, so one album can link to many source ids, and one source album id
 * can link to several albums.
 */
@Entity(
    "album_sources",
    primaryKeys = ["album_id", "album_source", "album_id_at_source", "source_id"],
    foreignKeys = [
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["album_id"],
            childColumns = ["album_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = SourceInstanceEntity::class,
            parentColumns = ["id"],
            childColumns = ["source_id"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class AlbumSourceEntity(
    @ColumnInfo(name = "album_id")
    val albumId: Long,
    @ColumnInfo(name = "album_source")
    val albumSource: SourceTypeEntity,
    @ColumnInfo(name = "album_id_at_source")
    val albumIdAtSource: String,
    @ColumnInfo(name = "source_id")
    val sourceId: Long,
)
