package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.sync.Mutex

class SharedPlaylistSyncer(
    private val client: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {
    private val mutexes = mutableMapOf<String, Mutex>()
    private val lock = Mutex()

    // Builds shared tracks, keyed by track id, for local rows whose item id is unset or not yet
    // excluded, present in the remote state or already fetched.
    private suspend fun resolveTracks(
        rows: List<SharedPlaylistLocalRow>,
        excludedTrackIds: List<String>,
        state: SharedPlaylistState,
        fetchedRemoteTracks: Set<String>,
    ): Map<Long, SharedTrack> {
        val excluded = excludedTrackIds.toSet()
        val remoteIds = state.items.map { it.id }.toSet()

        // A row with an item id survives only if that id is absent from all three sets, so any one
        // match drops it.
        val filteredRows = rows.filter { row ->
            row.itemId == null ||
                (row.itemId !in excluded &&
                    row.itemId !in remoteIds &&
                    row.itemId !in fetchedRemoteTracks)
        }
        // Distinct means a track shared by several rows is looked up once. Tracks the repository
        // lacks, or the mapper returns null for, are left out.
        val resolvedTracks = filteredRows.map { it.trackId }.distinct().mapNotNull { trackId ->
            trackRepository.getTrackById(trackId)?.let { track ->
                val syncId = trackRepository.getTrackSyncId(trackId)
                SharedTrackMapper.toSharedTrack(track, syncId)?.let { sharedTrack ->
                    trackId to sharedTrack
                }
            }
        }
        // Keys are unique because of the distinct above, so none are overwritten.
        return resolvedTracks.toMap()
    }

    companion object {
        fun tangle(): Source.Tangle = defaultTangle()
    }
}
