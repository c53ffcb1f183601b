/*
 * Plain data holder, without Room annotations, for one item of a capture submission, with its
 * status, extracted metadata and optional resolved track id.
 */
package com.velnoro.p3.data.room.entities

/**
 * Only id, captureSubmissionId, status and createdAtMs lack defaults.
 */
data class PendingCaptureItemEntity(
    val id: String,
    val captureSubmissionId: String,
    val status: String,
    val provider: String = "unknown",
    val extractedTitle: String? = null,
    val extractedArtistsJson: String? = null,
    val extractedAlbum: String? = null,
    val extractedIsrc: String? = null,
    val confidence: Double? = null,
    val sourceUrl: String? = null,
    val captionSnippet: String? = null,
    val thumbnailUrl: String? = null,
    val authorHandle: String? = null,
    val contentType: String = "unknown",
    val platformCandidatesJson: String? = null,
    val resolvedTrackSyncId: String? = null,
    val createdAtMs: Long
)
