package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest

/**
 * Adds the given tracks to the tag, first cleaning up pending removal positions when phase is 0.
 */
internal suspend fun TrackSyncProcessor.applySyncChangesLambda(
    phase: Int,
    tag: Tag,
    requests: List<TrackAddToTagRequest>,
    addByTag: Boolean,
    tracks: List<TrackAddToTagRequest>,
    ) {
    // Clean up pending removal positions for the given tracks
    if (phase == 0) {
        // Cleanup uses the ids from requests, a separate list from tracks, which is the one added
        // below.
        repository.cleanupPendingRemovalPositionsForTracks(tag, requests.map { it.trackId })
    }
    // When addByTag is true, tracks are tagged instead, with no position or float overrides.
    if (!addByTag) repository.addSyncedTracksToPlaylist(tracks, tag)
    else repository.addTagToTracks(tracks, tag, null, null, 0, true)
}
