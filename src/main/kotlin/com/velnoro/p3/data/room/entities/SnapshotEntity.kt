/*
 * Room row for a stored snapshot: a text payload tied to a source ID and a tag ID at that source.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey
import com.velnoro.platform.spotify.api.AuthApiUtils

/**
 * snapshotId is 0 by default so Room assigns the ID on insert, and createdAt is read from
 * nowMillis() when the object is built.
 */
@Entity(tableName = "snapshots")
data class SnapshotEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "snapshot_id")
    val snapshotId: Long = 0,

    @ColumnInfo(name = "source_id")
    val sourceId: Long,

    @ColumnInfo(name = "tag_id_at_source")
    val tagIdAtSource: String,

    @ColumnInfo(name = "payload")
    val payload: String,

    @ColumnInfo(name = "created_at")
    val createdAt: Long = AuthApiUtils.nowMillis(),
)
