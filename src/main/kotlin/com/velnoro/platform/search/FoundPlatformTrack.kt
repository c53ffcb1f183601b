package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * A track found on a platform (or in the local library), reduced to what a match cache and a
 * pending match keep: identity, display metadata and artwork.
 */
@Serializable
data class FoundPlatformTrack(
    val sourceType: SourceType,
    val idAtSource: String,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Long? = null,
    val coverUrl: String? = null,
    val canonicalUrl: String? = null,
    /** The library track this one stands for, when it was found in the local library. */
    val entangledTrackId: Long? = null,
    /** Local cover file of a library track. */
    val coverPath: String? = null,
)
