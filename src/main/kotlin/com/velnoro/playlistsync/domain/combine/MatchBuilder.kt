/*
 * Builds one progress summary per track id from the states of that track's keys and that id's
 * flag.
 */
package com.velnoro.playlistsync.domain.combine

internal class MatchBuilder {
    fun combine(
        trackEntries: Map<TrackKey, TrackMatchState>,
        handlesByTrackId: Map<Long, Set<TrackKey>>,
        flags: Map<Long, Boolean>
    ): Map<Long, TrackMatchProgress> =
        buildMap {
            for ((trackId, handles) in handlesByTrackId) {
                val entries = handles.mapNotNull { trackEntries[it] }
                // Only a flag of true is passed as stopped; a missing flag counts as false.
                put(trackId, summarize(entries, flags[trackId] == true))
            }
        }
}
