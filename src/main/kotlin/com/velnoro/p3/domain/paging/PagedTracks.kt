/*
 * Delegates paged track listing to the repository, forwarding an optional sort filter and
 * coroutine scope. It returns the repository's paging refresher of entangled tracks directly.
 */
package com.velnoro.p3.domain.paging

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.SortFilter
import kotlinx.coroutines.CoroutineScope

class PagedTracks(
    private val repository: TrackRepository,
) {
    fun pagedTracks(
        filter: SortFilter?,
        scope: CoroutineScope?,
    ): PagingRefresher<EntangledTrack> = repository.getPagedTracks(filter, scope)
}
