package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * A source that can run track searches.
 */
interface SearchProvider {
    /**
     * This is the source type this provider searches.
     */
    val sourceType : SourceType

    /** True when this provider can search. */
    suspend fun isAvailable(): Boolean

    /**
     * Run one search for [input] with the query text [query].
     */
    suspend fun search(input: TrackSearchInput, query: String): ProviderSearchResponse

    /** Runs one search for [input] with [query]; by default the same as [search]. */
    suspend fun runSearch(input: TrackSearchInput, query: String): ProviderSearchResponse = search(input, query)

    /**
     * Returns suggestions for [queries]; empty by default.
     */
    suspend fun suggest(queries: Collection<String>): Set<String> = emptySet()
}
