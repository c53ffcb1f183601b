package com.velnoro.app.domain.sync

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A single entry in a playlist snapshot.
 *
 * [idAtSource] is the entity ID on the source platform. It may be empty; see [effectiveId].
 *
 * [trackId] is the local track ID, or null when none is known.
 */
@Serializable
data class SnapshotItem(
    val idAtSource: String,
    val position: Int,
    val addedAt: Instant? = null,
    val playlistItemIdAtSource: String? = null,
    val trackId: Long? = null,
    val sourceTrackId: Long? = null,
) {
    /**
     * Returns the best available ID: [idAtSource] when non-empty; otherwise "~{trackId}" as a
     * synthetic fallback; empty string if neither is available.
     */
    val effectiveId: String
        get() = if (idAtSource.isEmpty()) trackId?.let { "~$it" } ?: "" else idAtSource

    /**
     * True when [idAtSource] is non-blank and is not a synthetic "~" fallback.
     */
    val hasPlatformId: Boolean get() = idAtSource.isNotBlank() && !idAtSource.startsWith("~")

    /**
     * Kept even though empty so callers can add extension functions on SnapshotItem.Companion; the
     * serialization plugin also places the generated serializer() on this object.
     */
    companion object
}
