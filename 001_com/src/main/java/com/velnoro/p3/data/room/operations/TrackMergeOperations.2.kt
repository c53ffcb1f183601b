package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.logging.Logger2

/**
 * Merges tracks into a primary track through the given DAOs. The observation submitters default to
 * a no-op match submitter and to none.
 */
class TrackMergeOperations(
    private val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val metadataDao: EntityMetadataDao,
    private val albumDao: AlbumDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val entityBuilders: EntityBuilders,
    private val trackDeletionOps: TrackDeletionOperations,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val analytics: com.velnoro.p3.analytics.AnalyticsTracker,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val matchCacheClient: MatchSubmitter,
    private val postMergePlaylistDedupOps: PostMergePlaylistDedupOperations,
    private val manualSplitStore: ManualSplitStore,
    private val linkedPlaylistOrderOps: LinkedPlaylistOrderOperations,
    private val metadataObservationSubmitter: MetadataObservationSubmitter =
        MetadataObservationSubmitter(MatchSubmitter.NoOpMatchSubmitter),
    private val unifiedObservationSubmitter: UnifiedObservationSubmitter? = null,
) {
    companion object {
        private const val TAG = "TrackMergeOperations"

        /**
         * The instance is fetched on every access rather than stored in the companion.
         */
        private val logger: Logger2
            get() = Logger2.getInstance()
    }

    private suspend fun getTrackById(trackId: Long): EntangledTrack? {
        return entityBuilders.buildEntangledTrack(trackId)
    }

    /**
     * Merge two or more tracks into a single track, keeping [primaryTrackId] as the base.
     *
     * Runs the core merge with playlist cleanup as a user-initiated merge, then finishes
     * the manual merge.
     *
     * @param trackIds List of track IDs to merge
     * @param primaryTrackId Track ID to keep as the base
     * @return The merge result
     */
    suspend fun mergeTracks(trackIds: List<Long>, primaryTrackId: Long): Either<Marker, EntangledTrack> {
        val outcome = mergeTracksCoreWithPlaylistCleanup(trackIds, primaryTrackId, userInitiated = true)
        // This runs whether the merge succeeded or failed, so finishManualMerge receives the
        // Either and must handle both cases.
        finishManualMerge(outcome.result, trackIds, primaryTrackId)
        return outcome.result
    }

    /**
     * Same as the overload without a repository, but on success it also normalizes the linked
     * groups the merge affected.
     */
    suspend fun mergeTracks(
        trackIds: List<Long>,
        primaryTrackId: Long,
        trackRepository: TrackRepository
    ): Either<Marker, EntangledTrack> {
        val outcome = mergeTracksCoreWithPlaylistCleanup(trackIds, primaryTrackId, userInitiated = true)
        // Only a successful merge leads to normalization, and it happens before finishManualMerge
        // runs.
        if (outcome.result.isRight()) {
            normalizeAffectedLinkedGroups(outcome.affectedLinkedGroupIds, trackRepository)
        }
        finishManualMerge(outcome.result, trackIds, primaryTrackId)
        return outcome.result
    }

    /**
     * Same as [mergeTracks] but runs the playlist de-dup with `userInitiated = false`
     * and does not finish a manual merge. On success the affected linked groups are
     * normalized.
     */
    suspend fun mergeTracksForRestore(
        trackIds: List<Long>,
        primaryTrackId: Long,
        trackRepository: TrackRepository
    ): Either<Marker, EntangledTrack> {
        // A restore skips finishManualMerge, so no manual-merge follow-up runs for these merges.
        val outcome = mergeTracksCoreWithPlaylistCleanup(trackIds, primaryTrackId, userInitiated = false)
        if (outcome.result.isRight()) {
            normalizeAffectedLinkedGroups(outcome.affectedLinkedGroupIds, trackRepository)
        }
        return outcome.result
    }

    /**
     * Merge multiple groups of tracks for a restore.
     *
     * Each group is merged independently with `userInitiated = false`. The affected
     * linked-group IDs of all successful merges are collected and normalized once at the
     * end, if at least one group merged.
     *
     * @param groups list of (trackIds, primaryTrackId) pairs; each is merged independently
     * @param trackRepository repository used to normalize the affected linked groups
     * @return count of groups that merged successfully
     */
    suspend fun mergeTracksForRestoreBatch(
        groups: List<Pair<List<Long>, Long>>,
        trackRepository: TrackRepository
    ): Int {
        var successCount = 0
        // A linked set, so a group touched by several merges is normalized only once, in
        // first-seen order. For example, merges touching groups {5, 7} and then {7, 9} give 5, 7,
        // 9.
        val affectedLinkedGroupIds = linkedSetOf<Long>()
        // Each group merges on its own, so a failed group does not stop the rest. Its affected
        // linked groups are not collected and it is not counted.
        for ((trackIds, primaryTrackId) in groups) {
            val outcome = mergeTracksCoreWithPlaylistCleanup(trackIds, primaryTrackId, userInitiated = false)
            if (outcome.result.isRight()) {
                affectedLinkedGroupIds += outcome.affectedLinkedGroupIds
                successCount += 1
            }
        }
        // An empty batch, or one where every group failed, returns 0 without touching the
        // repository.
        if (successCount > 0) {
            normalizeAffectedLinkedGroups(affectedLinkedGroupIds, trackRepository)
        }
        return successCount
    }

}
