package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/** Match candidates and searched platforms for a (post, revision). */
@Entity(tableName = "capture_match_hints")
data class CaptureMatchHintEntity(
  @PrimaryKey @ColumnInfo(name = "id") val id: String,
  @ColumnInfo(name = "post_id") val postId: String,
  @ColumnInfo(name = "content_hash_hex") val contentHashHex: String,
  @ColumnInfo(name = "candidates_json") val candidatesJson: String? = null,
  @ColumnInfo(name = "searched_platforms_json") val searchedPlatformsJson: String? = null,
  @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)
