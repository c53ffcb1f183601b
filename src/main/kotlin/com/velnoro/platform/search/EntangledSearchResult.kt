package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata

/**
 * Result of an entangled search.
 */
data class EntangledSearchResult(

    val tangleId: String? = null,

    /** Title key the merger files this result under; null when none. */
    val key: String? = null,

    /**
     * The [TrackMetadata] of the result.
     */
    val metadata: TrackMetadata,

    val matches: Map<SourceType, SearchMatch>,

    /**
     * Score of the result.
     */
    val score: Double,

    /** Extra ranking weight of a result seeded from a resolved identity. */
    val boost: Double = 0.0,
)

/** The entry a cross-platform search builds, merges and ranks. */
typealias SearchContext = EntangledSearchResult
