/*
 * Defines the Room table capture_posts, with one row per post keyed by a string id. Each row holds
 * the provider, an optional source URL or raw text, a status string and millisecond timestamps.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Only id, provider, createdAtMs and userStatus must be supplied. The five nullable columns
 * default to null, so a new row can leave them out.
 */
@Entity(tableName = "capture_posts")
data class CapturePostEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "provider")
    val provider: String,
    @ColumnInfo(name = "source_url")
    val sourceUrl: String? = null,
    @ColumnInfo(name = "raw_text")
    val rawText: String? = null,
    @ColumnInfo(name = "created_at_ms")
    val createdAtMs: Long,
    @ColumnInfo(name = "user_status")
    val userStatus: String,
    @ColumnInfo(name = "local_track_json")
    val localTrackJson: String? = null,
    @ColumnInfo(name = "parse_intent")
    val parseIntent: String? = null,
    @ColumnInfo(name = "submitted_at_ms")
    val submittedAtMs: Long? = null,
)
