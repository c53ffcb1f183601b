/*
 * Collects pending visibility updates for source entries, one per key, and returns them as a list.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.SourceType

/** Keyed by (sourceType, sourceId, idAtSource); a later registration replaces an earlier one. */
class SourceEntryRegistry {
    /**
     * LinkedHashMap keeps insertion order, and overwriting an existing key keeps that key's
     * original position.
     */
    private val entries = LinkedHashMap<Triple<SourceType, Long, String>, PendingSourceVisibilityUpdate>()

    fun register(
        type: SourceType,
        sourceId: Long,
        idAtSource: String,
        visibility: SourceInstanceVisibility
    ) {
        entries[Triple(type, sourceId, idAtSource)] = PendingSourceVisibilityUpdate(type, sourceId, idAtSource, visibility)
    }

    /**
     * Copies the values, so later registrations do not change a list already returned.
     */
    fun entries(): List<PendingSourceVisibilityUpdate> = entries.values.toList()
}
