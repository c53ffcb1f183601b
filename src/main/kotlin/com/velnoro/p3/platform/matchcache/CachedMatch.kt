/*
 * Serializable cache entry that points to a target track of a given SourceType, with optional
 * metadata that defaults to null.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

@Serializable
data class CachedMatch(
    val targetType: SourceType,
    val targetTrackId: String,
    val trackMetadata: TrackMetadata? = null,
)
