/*
 * Exposes the repository's paged tag listing under a required sort filter and returns the
 * repository's paging refresher as is.
 */
package com.velnoro.p3.domain.paging

import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.SortFilter

class PagedTags(
    private val repository: TrackRepository,
) {
    fun pagedTags(filter: SortFilter): PagingRefresher<Tag> = repository.getPagedTags(filter)
}
