package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Represents a specific track from a platform to be considered for a merge.
 */
@Serializable
data class MergeTrackIdentifier(val sourceType: SourceType, val sourceTrackId: String)
