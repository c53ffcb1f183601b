/*
 * Models a missing local dependency as either a whole source graph or specific tracks of one
 * source instance, with readable text.
 */
package com.velnoro.domain.sync.collection

/** Something a synced item depends on that is missing locally. */
sealed interface SourceGap {
    data class MissingSourceGraph(val sourceInstanceSyncKey: String) : SourceGap
    data class MissingSourceTracks(val sourceInstanceSyncKey: String, val sourceTrackIds: List<Long>) : SourceGap

    /**
     * The when covers both variants; two track ids give "2 source track(s) of" the key.
     */
    fun describe(): String = when (this) {
        is MissingSourceGraph -> "source graph of $sourceInstanceSyncKey"
        is MissingSourceTracks -> "${sourceTrackIds.size} source track(s) of $sourceInstanceSyncKey"
    }
}
