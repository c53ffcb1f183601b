/*
 * Room row that pairs two albums as a candidate merge with a score and status. The two cascading
 * foreign keys delete the suggestion when either album is deleted.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.PrimaryKey

/**
 * No unique constraint is declared, so nothing here stops the same pair from being stored in
 * several rows or in either order.
 */
@Entity(
    tableName = "album_merge_suggestions",
    foreignKeys = [
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["album_id"],
            childColumns = ["album_id_a"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = AlbumEntity::class,
            parentColumns = ["album_id"],
            childColumns = ["album_id_b"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class AlbumMergeSuggestionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo("album_id_a")
    val albumIdA: Long,
    @ColumnInfo("album_id_b")
    val albumIdB: Long,
    @ColumnInfo("score")
    val score: Double,
    @ColumnInfo("status")
    val status: MergeSuggestionStatus,
    @ColumnInfo("created_at")
    val createdAt: Long,
    @ColumnInfo("updated_at")
    val updatedAt: Long,
)
