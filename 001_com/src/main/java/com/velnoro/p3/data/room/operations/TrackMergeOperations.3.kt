package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.TrackRepository
import java.util.concurrent.CancellationException

// This file shows part of the class TrackMergeOperations: the batch merge entry points,
// the core merge, and the merge with playlist cleanup. Members used here that are declared
// in other parts of the class:
//   private suspend fun getTrackById(trackId: Long): EntangledTrack?
//   private suspend fun mergeTracksCoreWithoutPlaylistCleanup(trackIds: List<Long>, primaryTrackId: Long): Either<Marker, EntangledTrack>
//   private suspend fun sourceTrackIdsByPreMergeTrackId(trackIds: List<Long>): Map<Long, Set<Long>>
//   private suspend fun normalizeAffectedLinkedGroups(set: Set<Long>, trackRepository: TrackRepository)
//   private suspend fun normalizeTangleSourceTracksAfterMerge(primaryTrackId: Long)
//   companion object (logger)
//   private class CoreMergeOutcome(val result: Either<Marker, EntangledTrack>, val affectedLinkedGroupIds: Set<Long>)
class TrackMergeOperations(
    private val analytics: AnalyticsTracker,
    private val postMergePlaylistDedupOps: PostMergePlaylistDedupOperations
) {

    /**
     * Unlike the overload taking a TrackRepository, this one never normalizes affected linked
     * groups.
     */
    suspend fun mergeTracksBatch(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Int {
        return mergeTracksBatchCore(specs, onProgress)
    }

    suspend fun mergeTracksBatch(
        specs: List<Pair<List<Long>, Long>>,
        trackRepository: TrackRepository,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Int {
        var merged = 0
        val total = specs.size
        val affectedLinkedGroupIds = linkedSetOf<Long>()
        for ((trackIds, primaryTrackId) in specs) {
            val outcome = mergeTracksCoreWithPlaylistCleanup(
                trackIds = trackIds,
                primaryTrackId = primaryTrackId,
                userInitiated = false
            )
            // Failed specs are skipped without error. Progress counts only successes, so with 3
            // specs and one failure, progress reaches 2 of 3, never 3 of 3.
            if (outcome.result.isRight()) {
                affectedLinkedGroupIds += outcome.affectedLinkedGroupIds
                analytics.trackEvent("tracks.merged", "track_count", trackIds.size)
                merged++
                onProgress?.invoke(merged, total)
            }
        }
        // Runs once after every spec, on the de-duplicated union of groups from successful merges.
        // It is still called with an empty set when nothing merged.
        normalizeAffectedLinkedGroups(affectedLinkedGroupIds, trackRepository)
        return merged
    }

    /**
     * Batch merge core logic without linked-group normalization.
     */
    internal suspend fun mergeTracksBatchCore(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Int {
        var merged = 0
        val total = specs.size
        for ((trackIds, primaryTrackId) in specs) {
            val outcome = mergeTracksCoreWithPlaylistCleanup(
                trackIds = trackIds,
                primaryTrackId = primaryTrackId,
                userInitiated = false
            )
            if (outcome.result.isRight()) {
                analytics.trackEvent("tracks.merged", "track_count", trackIds.size)
                merged++
                onProgress?.invoke(merged, total)
            }
        }
        return merged
    }

    /**
     * Always runs as a non-user-initiated merge and drops the affected linked group ids.
     */
    internal suspend fun mergeTracksCore(trackIds: List<Long>, primaryTrackId: Long): Either<Marker, EntangledTrack> {
        return mergeTracksCoreWithPlaylistCleanup(
            trackIds = trackIds,
            primaryTrackId = primaryTrackId,
            userInitiated = false
        ).result
    }

    private suspend fun mergeTracksCoreWithPlaylistCleanup(
        trackIds: List<Long>,
        primaryTrackId: Long,
        userInitiated: Boolean
    ): CoreMergeOutcome {
        // Read before the merge runs, because the merge changes the tracks this map is keyed by.
        val linkedSourceTrackIdsByPrimaryTrackId = sourceTrackIdsByPreMergeTrackId(trackIds)
        val result = mergeTracksCoreWithoutPlaylistCleanup(
            trackIds = trackIds,
            primaryTrackId = primaryTrackId
        )
        // A failed merge skips playlist cleanup and reports no affected linked groups.
        if (result.isLeft()) {
            return CoreMergeOutcome(
                result = result,
                affectedLinkedGroupIds = PostMergePlaylistDedupResult(emptySet()).affectedLinkedGroupIds
            )
        }

        val playlistCleanup = postMergePlaylistDedupOps.dedupPlaylistsAfterMerge(
            primaryTrackId = primaryTrackId,
            linkedSourceTrackIdsByPrimaryTrackId = linkedSourceTrackIdsByPrimaryTrackId,
            userInitiated = userInitiated
        )

        // Playlist dedup has already run at this point, so a failure here still returns its
        // affected linked groups alongside MERGE_FAILED.
        val normalizedResult = try {
            normalizeTangleSourceTracksAfterMerge(primaryTrackId)

            val primary = getTrackById(primaryTrackId)
            if (primary != null) {
                Either.Right(primary)
            } else {
                Either.Left(Marker.MERGE_FAILED)
            }
        } catch (e: Exception) {
            // Rethrow cancellation so a cancelled coroutine is not reported as MERGE_FAILED.
            if (e is CancellationException) {
                throw e
            }
            logger.log("TrackMergeOperations", e) { "Failed to normalize Tangle source tracks after merge: ${e.message}" }
            Either.Left(Marker.MERGE_FAILED)
        }

        return CoreMergeOutcome(
            result = normalizedResult,
            affectedLinkedGroupIds = playlistCleanup.affectedLinkedGroupIds
        )
    }
}
