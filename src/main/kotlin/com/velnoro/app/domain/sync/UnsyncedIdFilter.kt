package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

/**
 * Checks whether the given source's id is absent from an id set.
 */
internal class UnsyncedIdFilter(
    private val source: Source
) {
    suspend fun evaluate(ids: Set<Long>): Boolean {
        // This is true for an empty set, and membership is decided by id only.
        return !ids.contains(source.id)
    }
}
