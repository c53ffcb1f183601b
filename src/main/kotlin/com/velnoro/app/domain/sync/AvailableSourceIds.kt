package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.domain.sync.live.LiveMode

/**
 * Collects the ids of the sources in the map that the given live mode includes.
 */
internal class AvailableSourceIds {
    suspend fun collectIds(
        availableTagSources: LiveMode,
        userTagSources: Map<Source, SourceInfo>
    ): Set<Long> {
        val ids = mutableSetOf<Long>()
        // Only map keys are tested. Sources with equal ids collapse to one entry, and an empty map
        // gives an empty set.
        userTagSources.forEach { (type, _) ->
            if (availableTagSources.includes(type)) ids.add(type.id)
        }
        return ids
    }
}
