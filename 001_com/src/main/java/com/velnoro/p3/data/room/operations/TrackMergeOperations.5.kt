package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.TrackRepository

/**
 * Track merge operations.
 */
class TrackMergeOperations(
    private val analytics: AnalyticsTracker,
    private val sourceTrackDao: SourceTrackDao,
    private val linkedPlaylistOrderOps: LinkedPlaylistOrderOperations,
) {
    // ============ TRACK MERGING ============

    /**
     * Builds a map of pre-merge track ID -> set of source track IDs
     * currently linked to that track, in the order of [trackIds].
     */
    private suspend fun sourceTrackIdsByPreMergeTrackId(
        trackIds: List<Long>,
    ): Map<Long, Set<Long>> {
        // LinkedHashMap keeps keys in the order of trackIds. A repeated ID keeps its first
        // position, but its set is fetched and overwritten again.
        val result = LinkedHashMap<Long, Set<Long>>()
        for (trackId in trackIds) {
            val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
            // A track with no linked source tracks still gets an entry, mapped to an empty set.
            result[trackId] = sourceTracks.map { it.id }.toSet()
        }
        return result
    }

    /**
     * After a merge, records analytics and reports the merge to the backend, only on success.
     */
    private suspend fun finishManualMerge(
        result: Either<Marker, EntangledTrack>,
        trackIds: List<Long>,
        primaryTrackId: Long,
    ) {
        // A Left result skips both the analytics event and the backend report.
        if (result.isRight()) {
            analytics.record("tracks.merged", "track_count", trackIds.size)
            reportManualMergeToBackend(primaryTrackId)
        }
    }

    /**
     * Normalizes the linked playlist order of every affected group.
     */
    private suspend fun normalizeAffectedLinkedGroups(affectedGroupIds: Set<Long>, repository: TrackRepository) {
        // An empty set normalizes nothing.
        for (groupId in affectedGroupIds) {
            linkedPlaylistOrderOps.normalizeLinkedPlaylistOrderForGroup(
                groupId,
                repository,
                false,
            )
        }
    }

}
