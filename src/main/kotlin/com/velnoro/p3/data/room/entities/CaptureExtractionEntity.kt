package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Extracted music metadata for a (post, revision).
 */
@Entity(tableName = "capture_extractions")
data class CaptureExtractionEntity(
  @PrimaryKey @ColumnInfo(name = "id") val id: String,
  @ColumnInfo(name = "post_id") val postId: String,
  @ColumnInfo(name = "content_hash_hex") val contentHashHex: String,
  @ColumnInfo(name = "kind") val kind: String,
  @ColumnInfo(name = "title") val title: String? = null,
  @ColumnInfo(name = "artists_json") val artistsJson: String? = null,
  @ColumnInfo(name = "album") val album: String? = null,
  @ColumnInfo(name = "isrc") val isrc: String? = null,
  @ColumnInfo(name = "confidence") val confidence: Double? = null,
  @ColumnInfo(name = "provenance_json") val provenanceJson: String? = null,
  @ColumnInfo(name = "stale") val stale: Boolean = false,
  @ColumnInfo(name = "slide_index") val slideIndex: Int? = null,
  @ColumnInfo(name = "slide_count") val slideCount: Int? = null,
  @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)
