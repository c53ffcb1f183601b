/*
 * Room row for the albums table. SQLite assigns album_id when it is left at 0 on insert, each new
 * instance gets a fresh syncId from SyncIdGenerator, and the cover image id may be null.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.velnoro.data.sync.UlidGenerator as SyncIdGenerator

@Entity("albums")
data class AlbumEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "album_id")
    val albumId: Long = 0,
    @ColumnInfo("sync_id", defaultValue = "''")
    val syncId: String = SyncIdGenerator.newUlid(),
    @ColumnInfo("name")
    val name: String,
    @ColumnInfo("album_cover_image_id")
    val albumCoverImageId: Long?)
