package com.velnoro.music.platform

import kotlinx.serialization.Serializable

/**
 * Response of a search, holding the returned Bandcamp search hits.
 */
@Serializable
data class SearchResponse(
    val results: List<BandcampSearchHit>
)
