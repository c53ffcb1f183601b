/*
 * Converts library tracks into PlayOn tracks carrying their sync id, and maps received PlayOn
 * tracks back to local track ids.
 */
package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnTrack
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sharedplaylist.SharedTrackMapper
import com.velnoro.domain.sharedplaylist.SharedTrackMaterializer

class TrackSyncResolver(
    private val trackRepository: TrackRepository,
    private val durationSource: SharedTrackMaterializer,
) {
    /**
     * The sync id is looked up first and used twice: the mapper receives it, and the result
     * carries it.
     */
    suspend fun resolveTrack(track: EntangledTrack): PlayOnTrack? {
        val syncId = trackRepository.getTrackSyncId(track.trackId)
        // Returns null when the mapper cannot build a shared track.
        val sharedTrack = SharedTrackMapper.toSharedTrack(track, syncId) ?: return null
        // The cover URL is cleared from the shared track before it is wrapped.
        val stripped = sharedTrack.copy(coverUrl = null)
        return PlayOnTrack(track = stripped, syncId = syncId)
    }

    /**
     * Looks the track up by its sync id first; when that gives nothing, falls back to the shared
     * track itself.
     */
    suspend fun resolveDuration(track: PlayOnTrack): Long? =
        track.syncId?.let { trackRepository.findTrackIdBySyncId(it) }
            ?: durationSource.resolveTrackId(track.track)
}
