/*
 * Defines the Room table capture_post_parses, which holds parse results keyed by post_id. Because
 * post_id is the primary key, a post can have at most one parse row at a time.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Only postId, parseStatus and updatedAtMs are required. The error code, author, snippet, preview
 * key, fingerprint and slideCount stay null unless set, and parseStatus is free text with no
 * enforced values.
 */
@Entity(tableName = "capture_post_parses")
data class CapturePostParseEntity(
    @PrimaryKey
    @ColumnInfo(name = "post_id")
    val postId: String,
    @ColumnInfo(name = "parse_status")
    val parseStatus: String,
    @ColumnInfo(name = "parse_error_code")
    val parseErrorCode: String? = null,
    @ColumnInfo(name = "author_handle")
    val authorHandle: String? = null,
    @ColumnInfo(name = "caption_snippet")
    val captionSnippet: String? = null,
    @ColumnInfo(name = "preview_image_key")
    val previewImageKey: String? = null,
    @ColumnInfo(name = "fingerprint")
    val fingerprint: String? = null,
    @ColumnInfo(name = "slide_count")
    val slideCount: Int? = null,
    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,
)
