package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/** The track a capture resolved to on this device, synced inside [CapturePostSyncPayload]. */
@Serializable
data class CaptureLocalTrackPayload(
    val sourceType: String,
    val canonicalUrl: String,
    val idAtSource: String? = null,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val artworkUrl: String? = null,
    val isrc: String? = null,
    val resolverVersion: String? = null,
    val resolvedTs: Long? = null,
) {
    val sourcePlatform: String get() = sourceType
}
