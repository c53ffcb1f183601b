package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Track payload submitted for enrichment. Every field is optional; callers include
 * whichever of [sourceType], [sourceTrackId], [title], [artists] and [durationSeconds]
 * they have on hand.
 */
@Serializable
data class TrackEnrichmentSubmission(
    val sourceType: SourceType? = null,
    val sourceTrackId: String? = null,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val durationSeconds: Long? = null,
)
