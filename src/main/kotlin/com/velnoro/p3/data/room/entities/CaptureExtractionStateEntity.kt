package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/** Lifecycle status of a capture extraction for a (post, revision). */
@Entity(tableName = "capture_extraction_states")
data class CaptureExtractionStateEntity(
  @PrimaryKey @ColumnInfo(name = "id") val id: String,
  @ColumnInfo(name = "post_id") val postId: String,
  @ColumnInfo(name = "content_hash_hex") val contentHashHex: String,
  @ColumnInfo(name = "status") val status: String,
  @ColumnInfo(name = "saved_track_sync_id") val savedTrackSyncId: String? = null,
  @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)
