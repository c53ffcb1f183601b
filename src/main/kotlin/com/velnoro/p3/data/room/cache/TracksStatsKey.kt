package com.velnoro.p3.data.room.cache

import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.domain.sort.SortDirection

/**
 * Cache key for track stats queries for a filter + sorting.
 */
internal data class TracksStatsKey(
    val filterKey: String,
    val sortBy: String?,
    val sortDirection: SortDirection,
    val readMode: ReadMode,
)
