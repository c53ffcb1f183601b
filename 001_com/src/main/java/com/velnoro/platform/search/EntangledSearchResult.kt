package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata

/**
 * Result of an entangled search.
 */
data class EntangledSearchResult(

    val tangleId: String?,

    /**
     * The [TrackMetadata] of the result.
     */
    val metadata: TrackMetadata,

    val matches: Map<SourceType, SearchMatch>,

    /**
     * Score of the result.
     */
    val score: Double
)
