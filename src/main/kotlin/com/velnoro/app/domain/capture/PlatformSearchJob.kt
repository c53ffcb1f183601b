/*
 * Runs one platform search for a track and records what it returns. runCollection wraps the
 * constructor values in a UniversalSearchInput, collects the search's stream, and overwrites
 * result with each emitted list.
 */
package com.velnoro.app.domain.capture

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.platform.search.AutoEntangleSearch
import com.velnoro.platform.search.SearchContext
import com.velnoro.platform.search.UniversalSearchInput
import com.velnoro.platform.search.permalink.ResolvedMusicPermalink
import kotlinx.coroutines.CoroutineScope

private class PlatformSearchJob(
    private val search: AutoEntangleSearch,
    private val metadata: TrackMetadata,
    private val rawQuery: String,
    private val wantedPlatforms: Set<SourceType>,
    private val resolvedIdentity: ResolvedMusicPermalink?,
) {
    /**
     * Null until the first emission; then only the latest list.
     */
    var result: List<SearchContext>? = null

    suspend fun runCollection(scope: CoroutineScope) {
        search
            .search(UniversalSearchInput(metadata, rawQuery, wantedPlatforms, resolvedIdentity))
            .collect { result = it }
    }
}
