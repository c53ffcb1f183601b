package com.velnoro.p3.data.room.cache

import com.velnoro.p3.data.room.migration.ReadMode

/**
 * Cache key for tag-list queries.
 *
 * @property filterKey Key representing the active filter.
 */
internal data class TagListKey(
    val filterKey: String,
    val readMode: ReadMode,
)
