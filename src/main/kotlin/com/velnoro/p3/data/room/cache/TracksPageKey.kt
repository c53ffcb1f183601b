package com.velnoro.p3.data.room.cache

import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.domain.sort.SortDirection

/**
 * Cache key for a page of track results.
 *
 * The key includes:
 * - filter key
 * - sort spec
 * - page index
 * - read mode
 */
internal data class TracksPageKey(
    val filterKey: String,
    val sortBy: String?,
    val sortDirection: SortDirection,
    val page: Int,
    val readMode: ReadMode,
)
