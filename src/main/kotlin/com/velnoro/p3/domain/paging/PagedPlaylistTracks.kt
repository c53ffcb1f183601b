/*
 * Wraps the repository's paged playlist-track query for one tag. It passes the optional sort
 * filter and coroutine scope straight through and returns the repository's paging refresher.
 */
package com.velnoro.p3.domain.paging

import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.SortFilter
import kotlinx.coroutines.CoroutineScope

class PagedPlaylistTracks(
    private val repository: TrackRepository,
) {
    fun pagedPlaylistTracks(tag: Tag, filter: SortFilter?, scope: CoroutineScope?): PagingRefresher<PlaylistRow> = repository.getPagedPlaylistTracks(tag, filter, scope)
}
