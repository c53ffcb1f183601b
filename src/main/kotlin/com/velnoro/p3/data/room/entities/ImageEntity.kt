/*
 * Room row for one image of a given type, located by a local path, a URL or both, since either
 * column may be null.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Room assigns image_id on insert when it is left at 0, updated_at_ms defaults to 0 at the SQL
 * level, and both mirror columns start as null.
 */
@Entity(tableName = "images")
data class ImageEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "image_id")
    val imageId: Long = 0,
    @ColumnInfo(name = "image_type")
    val imageType: String,
    @ColumnInfo(name = "path")
    val path: String?,
    @ColumnInfo(name = "url")
    val url: String?,
    @ColumnInfo(name = "updated_at_ms", defaultValue = "0")
    val updatedAtMs: Long = 0,
    @ColumnInfo(name = "mirror_key")
    val mirrorKey: String? = null,
    @ColumnInfo(name = "mirror_url")
    val mirrorUrl: String? = null,
)
