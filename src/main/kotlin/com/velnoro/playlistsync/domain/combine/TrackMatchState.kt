package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.platform.search.FoundPlatformTrack
import com.velnoro.platform.search.SearchFailureReason

/** One target's per-track state, keyed by [TrackKey], for a [TrackMatchTarget]. */
data class TrackMatchState(
    val key: TrackKey,
    val targetSourceType: SourceType,
    val linkGroupId: Long?,
    val targetTagIdAtSource: String?,
    val status: TrackMatchStatus,
    /** Match confidence, if any. */
    val confidence: Int? = null,
    /** The currently selected match. */
    val found: FoundPlatformTrack? = null,
    /** Whether the current match came from an ID map. */
    val fromIdMap: Boolean = false,
    /** Rejected candidates. */
    val rejected: List<FoundPlatformTrack> = emptyList(),
    /** The search queries used for this track. */
    val queries: List<String> = emptyList(),
    val missId: String? = null,
    val storeOffers: List<StoreOffer> = emptyList(),
    /** Whether a duplicate merge is queued for this state. */
    val mergeQueued: Boolean = false,
    /** The cause of the last search failure; null otherwise. */
    val failureReason: SearchFailureReason? = null,
) {
    /** The source ids of the rejected candidates. */
    val rejectedIds: Set<String> get() = rejected.mapTo(mutableSetOf()) { it.idAtSource }
}
