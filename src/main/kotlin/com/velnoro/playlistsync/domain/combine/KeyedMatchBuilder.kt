/*
 * Looks up the track keys stored under one fixed key and summarizes their match states as not
 * stopped.
 */
package com.velnoro.playlistsync.domain.combine

internal class KeyedMatchBuilder(private val matchKey: String) {
    fun collectByKey(
        trackEntries: Map<TrackKey, TrackMatchState>,
        handlesByKey: Map<String, Set<TrackKey>>
    ): TrackMatchProgress {
        val handles = handlesByKey[matchKey].orEmpty()
        // Keys with no recorded state are skipped.
        val entries = handles.mapNotNull { trackEntries[it] }
        return summarize(entries, stopped = false)
    }
}
