package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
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
import com.velnoro.domain.merge.AlbumMerger
import com.velnoro.domain.merge.normalizeText
import kotlin.time.Clock
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.mappers.trackArtistEntities
import kotlinx.datetime.LocalDate
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.matchcache.MatchAssertionOrigin
import com.velnoro.p3.platform.matchcache.MergeOrigin
import com.velnoro.p3.platform.matchcache.MergeSubmission
import com.velnoro.p3.platform.matchcache.SourceTrackMatcher
import kotlin.coroutines.cancellation.CancellationException
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.domain.merge.AlbumMerger.MergedAlbumResult
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.ImageItem
import kotlinx.serialization.json.Json

/**
 * Merges tracks into a primary track through the given DAOs. The observation submitters default to
 * a no-op match submitter and to none.
 */
class TrackMergeOperations internal constructor(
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
        val logger = Logger2.instance()
    }

    private suspend fun getTrackById(trackId: Long): EntangledTrack? {
        val entity = trackDao.getTrackById(trackId) ?: return null
        return entityBuilders.buildEntangledTrack(entity)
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
                analytics.track("tracks.merged", "track_count", trackIds.size)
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
                analytics.track("tracks.merged", "track_count", trackIds.size)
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
            sourceTrackIdsByPreMergeTrackId = linkedSourceTrackIdsByPrimaryTrackId,
            allowReorder = userInitiated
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

    /** Merges the given tracks into the primary track without any playlist cleanup. */
    private suspend fun mergeTracksCoreWithoutPlaylistCleanup(
        trackIds: List<Long>,
        primaryTrackId: Long,
    ): Either<Marker, EntangledTrack> {
        return try {
            // A merge needs at least two ids, one of them the primary.
            if (trackIds.size < 2 || !trackIds.contains(primaryTrackId)) return Either.Left(Marker.FAILED)

            val tracks = trackIds.mapNotNull { getTrackById(it) }
            // Any id without a track fails the merge before anything is written.
            if (tracks.size != trackIds.size) return Either.Left(Marker.FAILED)

            val mergedInfo = AlbumMerger.mergeTrackInfo(tracks, primaryTrackId)
            val primaryEntity = trackDao.getTrackById(primaryTrackId)
                ?: return Either.Left(Marker.FAILED)

            val updatedEntity =
                primaryEntity.copy(
                    title = mergedInfo.title,
                    bpm = mergedInfo.bpm,
                    keyNote = mergedInfo.key,
                    releaseDate = mergedInfo.releaseDate,
                    label = mergedInfo.recordLabel,
                    durationSeconds = mergedInfo.duration,
                    starRating = mergedInfo.starRating,
                    comments = mergedInfo.comments,
                    titleNorm = normalizeText(mergedInfo.title),
                )
            trackDao.updateTrack(updatedEntity)

            persistMergedArtists(primaryTrackId, mergedInfo.artists)
            persistMergedGenres(primaryTrackId, mergedInfo.genres)

            val mergedAlbums = AlbumMerger.mergeAlbums(tracks, primaryTrackId)
            persistMergedAlbums(trackIds, primaryTrackId, mergedAlbums)

            // Covers are handled while the secondary tracks still exist, before the deletion loop
            // removes them.
            preserveInstanceCoversBeforeMerge(tracks)
            persistMergedTrackCover(primaryTrackId, tracks, primaryTrackId)

            val now = Clock.System.now().toEpochMilliseconds()
            mergeSuggestionDao.markPendingSuggestionsMergedForTracks(trackIds, now)

            // Move the source tracks of every secondary track to the primary one, then delete it.
            trackIds.filter { it != primaryTrackId }.forEach { trackId ->
                sourceTrackDao.reparent(trackId, primaryTrackId)
                // Source tracks are reparented first, so they point at the primary before the
                // secondary row is deleted.
                trackDeletionOps.deleteTrackById(trackId)
            }
            // Runs after the loop so the primary's BPM and key are derived from every source track
            // it now holds.
            recomputeDerivedBpmKey(trackDao, sourceTrackDao, primaryTrackId)
            mergeSuggestionDao.deleteStaleSuggestions()

            // Re-read so the caller gets the persisted result.
            getTrackById(primaryTrackId)?.let { Either.Right(it) } ?: Either.Left(Marker.FAILED)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as a failed merge.
            if (e is CancellationException) throw e
            logger.e("TrackMergeOperations", e) { "Failed to merge tracks: ${e.message}" }
            Either.Left(Marker.FAILED)
        }
    }

/**
 * Track merge operations.
 */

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
            analytics.track("tracks.merged", "track_count", trackIds.size)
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

    /**
     * Collapses all tangle-native source tracks under a merged parent track into one source
     * track with sync id identity: sourceType=Tangle, sourceId=0, idAtSource=track.syncId.
     */
    private suspend fun normalizeTangleSourceTracksAfterMerge(primaryTrackId: Long) {
        val primaryTrack = trackDao.getTrackById(primaryTrackId) ?: return
        // Without a sync id there is no identity to collapse onto, so nothing changes.
        val syncId = primaryTrack.syncId ?: return
        val sourceTracks = sourceTrackDao.getByParentTrackId(primaryTrackId)
        val tangleSourceTracks = sourceTracks.filter {
            it.sourceType == SourceTypeEntity.Tangle && it.sourceId == 0L
        }
        if (tangleSourceTracks.isEmpty()) return

        // An existing row already keyed by the sync id wins; otherwise the lowest id is kept and
        // rewritten, so repeated runs pick the same row.
        val canonicalTangle = tangleSourceTracks.firstOrNull { it.idAtSource == syncId }
            ?: tangleSourceTracks.minBy { it.id }.also { keep ->
                sourceTrackDao.update(
                    keep.copy(
                        parentTrackId = primaryTrackId,
                        idAtSource = syncId,
                        updatedAt = Clock.System.now()
                    )
                )
            }

        // With one tangle source track this is empty.
        val duplicates = tangleSourceTracks.filter { it.id != canonicalTangle.id }
        for (dup in duplicates) {
            // Memberships and positions are copied before the duplicate's rows are deleted;
            // reversing this would drop them. The source track itself goes last.
            sourceTrackTagDao.copyMembershipsToSourceTrack(dup.id, canonicalTangle.id)
            sourceTrackPlaylistPositionDao.copyPositionsToSourceTrack(dup.id, canonicalTangle.id)
            sourceTrackTagDao.deleteBySourceTrackId(dup.id)
            sourceTrackPlaylistPositionDao.deleteBySourceTrackId(dup.id)
            sourceTrackDao.deleteById(dup.id)
        }
    }

/**
 * Operations for merging and splitting tracks.
 */

    /**
     * Unmerges a merged track back into its separate source tracks.
     *
     * The non-Tangle source tracks are grouped by logical identity; when there are
     * 2+ such groups, unmerging creates a separate track for each group and moves
     * the group's sources to it. Tangle entries are moved to the first new track
     * and take over its metadata. The original track is deleted afterwards.
     *
     * When there are fewer than 2 logical groups, the operation fails.
     *
     * @param trackId The ID of the merged track to unmerge.
     * @return Right with Unit on success, Left with Marker if track not found,
     *   has no source tracks, has fewer than two logical groups, or on error.
     */
    suspend fun unmergeTrack(trackId: Long): Either<Marker, Unit> = try {
        // This is only an existence check, and the returned track is not used.
        getTrackById(trackId)
            ?: return Either.Left(Marker.instance)

        val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
        if (sourceTracks.isEmpty()) {
            return Either.Left(Marker.instance)
        }

        // Partition into Tangle entries and the other sources
        val (tangleSources, otherSources) = sourceTracks.partition {
            it.sourceType == SourceTypeEntity.Tangle
        }

        // Group non-Tangle sources by logical identity
        val logicalGroups = logicalSourceGroups(otherSources)

        // Nothing has been written yet, so a single group, or none at all, fails without side
        // effects.
        if (logicalGroups.size < 2) {
            return Either.Left(Marker.instance)
        }

        // Create a new track for each logical group; the first one also receives the Tangle entries
        var firstNewTrackId: Long? = null

        for (logicalGroup in logicalGroups) {
            val allSources = logicalGroup.allInstances
            val metadata = toUnmergedTrackMetadata(allSources)

            // A missing title becomes an empty string, and the normalized title is derived from
            // that same empty string.
            val newTrackEntity = TrackEntity(
                title = metadata.title ?: "",
                bpm = metadata.bpm,
                keyNote = metadata.keyNote,
                releaseDate = metadata.releaseDate,
                label = metadata.label,
                durationSeconds = metadata.durationSeconds,
                starRating = metadata.starRating,
                comments = metadata.comments,
                colorId = metadata.colorId,
                coverImageId = allSources.firstNotNullOfOrNull { it.trackCoverImageId },
                titleNorm = normalizeText(metadata.title ?: ""),
            )
            val newTrackId = trackDao.insertTrack(newTrackEntity)

            // Only the first group's track is remembered, so which track receives the Tangle
            // entries depends on the order of `logicalGroups`.
            if (firstNewTrackId == null) {
                firstNewTrackId = newTrackId
            }

            // Insert artists for the new track
            if (metadata.artistNames.isNotEmpty()) {
                val artists = metadata.artistNames.map { ArtistEntity(it) }
                artistDao.insertAllArtists(artists)
                val trackArtists = trackArtistEntities(newTrackId, metadata.artistNames)
                trackArtistDao.insertAllTrackArtists(trackArtists)
            }

            // Reparent all source tracks in this logical group to the new track
            for (source in allSources) {
                sourceTrackDao.reparentSingle(source.id, newTrackId)
            }

            // Set BPM/key derived from reunited sources
            recomputeDerivedBpmKey(trackDao, sourceTrackDao, newTrackId)
        }

        // Move the Tangle entries to the first new track
        val targetTrackId = firstNewTrackId
        // By this point at least two groups were processed, so this is always set.
        if (targetTrackId != null) {
            // This is read after the loop so the BPM and key set by `recomputeDerivedBpmKey` are
            // what gets copied onto the Tangle entries.
            val target = trackDao.getTrackById(targetTrackId)
            for (tangleCue in tangleSources) {
                sourceTrackDao.reparentSingle(tangleCue.id, targetTrackId)

                // Copy the new track's metadata onto the Tangle entry
                if (target != null) {
                    // The copy keeps `parentTrackId = targetTrackId` because `tangleCue` is the
                    // snapshot read before reparenting. Updating without it would write the old
                    // parent id back.
                    sourceTrackDao.update(
                        tangleCue.copy(
                            parentTrackId = targetTrackId,
                            idAtSource = target.syncId,
                            title = target.title,
                            durationSeconds = target.durationSeconds,
                            bpm = target.bpm,
                            keyNote = target.keyNote,
                            releaseDate = target.releaseDate,
                            label = target.label,
                            starRating = target.starRating,
                            comments = target.comments,
                            colorId = target.colorId,
                            updatedAt = Clock.System.now()
                        )
                    )
                }
            }
        }

        // Delete the original track and its associated data
        trackDeletionOps.deleteTrackById(trackId)
        // The split is recorded as the list of source groups, each being the group's non-Tangle
        // sources.
        manualSplitStore.recordSplit(logicalGroups.map { it.allInstances })

        analytics.track("tracks.unmerged", emptyMap())

        return Either.Right(Unit)
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // coroutine cancellation should propagate, not be swallowed
        throw e
    } catch (e: Exception) {
        // Any failure partway through is logged and reported as Left, like the not-found cases.
        logger.errorWithThrowable("TrackMergeOperations", e) { "Failed to unmerge track: ${e.message}" }
        return Either.Left(Marker.instance)
    }

    private fun toUnmergedTrackMetadata(sourceTracks: List<SourceTrackEntity>): UnmergedTrackMetadata {
        // The longest non-null title across the group wins, and on a tie the first one wins. For
        // example, "Song" and "Song (Extended Mix)" give "Song (Extended Mix)".
        val title = sourceTracks.mapNotNull { it.title }
            .maxByOrNull(String::length)
        // For scalar fields, the first source in group order that has a value wins, and later
        // sources are not consulted.
        val bpm = sourceTracks.firstNotNullOfOrNull { it.bpm }
        // Artist names from all sources are concatenated, and duplicates across sources are kept.
        val artists = sourceTracks.flatMap { st -> st.artistsJson?.let { decodeArtistNames(it) }.orEmpty() }
        return UnmergedTrackMetadata(
            title = title,
            bpm = bpm,
            keyNote = sourceTracks.firstNotNullOfOrNull { it.keyNote },
            releaseDate = sourceTracks.firstNotNullOfOrNull { it.releaseDate },
            label = sourceTracks.firstNotNullOfOrNull { it.label },
            durationSeconds = sourceTracks.firstNotNullOfOrNull { it.durationSeconds },
            starRating = sourceTracks.firstNotNullOfOrNull { it.starRating },
            comments = sourceTracks.firstNotNullOfOrNull { it.comments },
            colorId = sourceTracks.firstNotNullOfOrNull { it.colorId },
            artistNames = artists,
        )
    }

/**
 * Operations on merged source tracks.
 *
 * @property sourceTrackDao DAO for source track data
 * @property matchCacheClient match-cache client that receives manual merges
 * @property metadataObservationSubmitter submitter for metadata observations of manually merged tracks
 * @property unifiedObservationSubmitter optional unified manual observation submitter
 */

    /**
     * Reports a manual merge: submits observation evidence for the tracks under the merged parent,
     * then reports their distinct identifiers to the match cache when there are at least two.
     * Failures are logged and not rethrown; cancellation propagates.
     *
     * @param mergedParentTrackId the parent track ID the selected tracks were moved/merged into
     */
    private suspend fun reportManualMergeToBackend(mergedParentTrackId: Long) {
        // The same snapshot of tracks feeds both the observation evidence and the match-cache
        // report, so both describe the same set.
        val tracks = sourceTrackDao.getByParentTrackId(mergedParentTrackId)

        // Evidence failures are contained here so that the match-cache report below still runs.
        try {
            // Manual-merge assertions are only sent when a unified submitter is configured
            unifiedObservationSubmitter?.let { submitter ->
                submitter.dispatchPending(
                    SourceTrackMatcher.buildAssertions(tracks, MatchAssertionOrigin.MANUAL_MERGE),
                )
            }

            metadataObservationSubmitter.submitSourceTracks(tracks)
        } catch (e: CancellationException) {
            throw e  // Let coroutine cancellation propagate
        } catch (e: Throwable) {
            logger.warn("TrackMergeOperations") { "Manual observation evidence failed: ${e.message}" }
        }

        // Tracks with no identifier are dropped, and duplicates collapse, so several tracks
        // sharing one identifier count once.
        val identifiers = tracks
            .mapNotNull { it.toMergeTrackIdentifierOrNull() }
            .distinct()

        // A merge needs two distinct identifiers. For example, three tracks where two share an
        // identifier and one has none give a size of 1, and nothing is sent.
        if (identifiers.size < 2) return

        runCatching {
            val result = matchCacheClient.submitMerge(
                MergeSubmission(
                    identifiers,
                    MergeOrigin.MANUAL,
                ),
            )
            // A null result is not logged.
            result?.let {
                logger.d("TrackMergeOperations") { "Reported manual merge to match cache: tangleId=${it.tangleId}, linkedCount=${it.linkedCount}" }
            }
        }.onFailure { e ->
            if (e is CancellationException) throw e
            logger.warn("TrackMergeOperations") { "Manual merge report to match cache failed: ${e.message}" }
        }
    }

/**
 * Writes merged artist and genre names for a single track, replacing its relation rows only when
 * the stored names differ.
 */

    /**
     * Persists the merged artist list and replaces the track's artist relations with exactly
     * the given artists (skipping blank names), or clears them when the merged list is empty
     * or contains no usable names. Nothing is written when the stored artist names already
     * match the merged ones in the same order.
     */
    private suspend fun persistMergedArtists(trackId: Long, artists: List<Artist>) {
        val artistNames = artists.map { artist -> artist.name }.filter { name -> name.isNotBlank() }
        val currentArtists = trackArtistDao.getArtistsForTrack(trackId).map { artist -> artist.artistName }
        val newArtists = artistNames

        // List equality makes order and duplicates count: stored [A, B] against merged [B, A]
        // still deletes and rewrites the relations.
        if (currentArtists == newArtists) {
            return
        }

        // Runs before the empty check so an all-blank merged list still clears existing relations.
        trackArtistDao.deleteArtistsForTrack(trackId)

        if (artistNames.isEmpty()) {
            return
        }

        // Artist rows are inserted before the relations that refer to them by name.
        artistDao.insertAllArtists(artistNames.map(::ArtistEntity))
        trackArtistDao.insertAllTrackArtists(trackArtistEntities(trackId, artistNames))
    }

    /**
     * Persists the merged genre list and replaces the track's genre relations with exactly
     * the given genres (skipping blank names), or clears them when the merged list is empty
     * or contains no usable names. Nothing is written when the stored genre names already
     * match the merged ones, regardless of order.
     */
    private suspend fun persistMergedGenres(trackId: Long, genres: List<Genre>) {
        val genreNames = genres.map { genre -> genre.name }.filter { name -> name.isNotBlank() }
        val currentGenres = trackGenreDao.getGenresForTrack(trackId).map { genre -> genre.genreName }
        val newGenres = genreNames

        // Set equality ignores order and repeats: stored [Rock, Pop] against merged [Pop, Rock,
        // Rock] counts as unchanged and writes nothing.
        if (currentGenres.toSet() == newGenres.toSet()) {
            return
        }

        // Runs before the empty check so an all-blank merged list still clears existing relations.
        trackGenreDao.deleteGenresForTrack(trackId)

        if (genreNames.isEmpty()) {
            return
        }

        genreDao.insertAllGenres(genreNames.map(::GenreEntity))
        trackGenreDao.insertAll(
            genreNames.map { genre ->
                TrackGenreEntity(
                    trackId = trackId,
                    genreName = genre,
                )
            },
        )
    }

    /**
     * For each merged album, picks or creates one album row, adds any missing source links,
     * repoints the listed tracks to it and links it to trackId.
     */
    private suspend fun persistMergedAlbums(
        trackIds: List<Long>,
        trackId: Long,
        mergedResult: MergedAlbumResult
    ) {
        // Now save albums
        val albums = mergedResult.albumsWithSourceTrackIds
        // With no albums, no cross-reference is written for trackId.
        if (albums.isEmpty()) return
        albums.forEach { (mergedAlbum, sourceTrackIds) ->
            // Get albums from source tracks that belong to our current, in-memory Track.
            val currentTrackAlbumIds = sourceTrackIds.flatMap { sourceTrackId ->
                sourceTrackDao.getAlbumIdsForParentTrack(sourceTrackId)
            }.toSet()


            // --- Decide which Album ID to use: existing or new ---
            var finalAlbumId: Long? = null
            // Sources are checked in list order, so if two sources already map to different
            // albums, the earlier one wins.
            for (albumRef in mergedAlbum.sources) {
                val id = albumSourceDao.findAlbumIdForSource(
                    albumSource = albumRef.source.type.toEntity(),
                    sourceId = albumRef.source.id,
                    albumIdAtSource = albumRef.idAtSource
                )
                if (id != null) {
                    finalAlbumId = id
                    break
                }
            }
            // finalAlbumId now holds the first non-null ID found from the sources, or null if none were found.
            if (finalAlbumId == null) {
                // Fall back to the lowest album ID already linked to the source tracks.
                finalAlbumId = currentTrackAlbumIds.minOrNull()
            }
            // Reached only when no source is known and none of the source tracks has an album yet.
            if (finalAlbumId == null) {
                // Path A: This is the first time we've seen this album. Create it.
                val imageId = saveAlbumCover(mergedAlbum.info.albumCover)
                val newAlbumEntity = AlbumEntity(name = mergedAlbum.info.name, albumCoverImageId = imageId)
                finalAlbumId = albumDao.insertAlbum(newAlbumEntity)
            }

            // --- Save all associated data for this album ---

            // Save the specific source links.
            mergedAlbum.sources.forEach { albumRef ->
                val existingLinks = albumSourceDao.getSourcesForAlbum(finalAlbumId)
                // Links are re-read for every source, so a source listed twice, or one inserted
                // earlier in this loop, is not inserted again.
                val linkExists = existingLinks.any {
                    it.albumSource == albumRef.source.type.toEntity() &&
                        it.sourceId == albumRef.source.id &&
                        it.albumIdAtSource == albumRef.idAtSource
                }

                // Only insert if this exact link does not already exist in the database.
                if (!linkExists) {
                    albumSourceDao.insert(
                        AlbumSourceEntity(
                            albumId = finalAlbumId,
                            albumSource = albumRef.source.type.toEntity(),
                            sourceId = albumRef.source.id,
                            albumIdAtSource = albumRef.idAtSource
                        )
                    )

                    // Also save metadata for the source link.
                    val metadata = albumRef.metadata.toEntity(
                        type = MetadataEntityType.Album,
                        idAtSource = albumRef.idAtSource,
                        source = albumRef.source
                    )
                    // Metadata is written only alongside a new link, so repeating a merge does not
                    // duplicate it. Its parent is the id at the source, not the local album id.
                    metadata.forEach { metadataEntity ->
                        metadataDao.insert(metadataEntity)
                    }
                }
            }

            // Re-associate all tracks that should belong to this album.
            if (currentTrackAlbumIds.isNotEmpty()) {
                // Only rows of trackIds are changed. When the id came from currentTrackAlbumIds,
                // it is among the old ids and is rewritten to itself.
                sourceTrackDao.reassignAlbumIds(
                    parentTrackIds = trackIds,
                    fromAlbumIds = currentTrackAlbumIds.toList(),
                    albumId = finalAlbumId
                )
            }

            // Finally, create the definitive link within the CURRENT track's context.
            // This step populates the cross-reference table.
            trackAlbumDao.insertTrackAlbumCrossRef(
                TrackAlbumEntity(
                    trackId = trackId,
                    albumId = finalAlbumId
                )
            )
        }
    }

    private suspend fun preserveInstanceCoversBeforeMerge(entangledTracks: List<EntangledTrack>) {
        entangledTracks.forEach { entangled ->
            val persistedCoverId = saveAlbumCover(entangled.trackCover)
            // Tracks without a usable cover leave their source row untouched.
            if (persistedCoverId != null) {
                sourceTrackDao.fillMissingTrackCoverImageId(entangled.trackId, persistedCoverId)
            }
        }
    }

    private suspend fun persistMergedTrackCover(
        trackId: Long,
        entangledTracks: List<EntangledTrack>,
        primaryTrackId: Long
    ) {
        // The primary track's cover wins even when others have one; otherwise the first non-null
        // cover in list order is used.
        val sourceCover = entangledTracks.firstOrNull { it.trackId == primaryTrackId }?.trackCover
            ?: entangledTracks.firstNotNullOfOrNull { it.trackCover }
        val persistedCoverId = saveAlbumCover(sourceCover) ?: return
        val entity = trackDao.getTrackById(trackId) ?: return
        // Skips the write when the track already points at this image.
        if (entity.coverImageId == persistedCoverId) return
        trackDao.updateTrack(entity.copy(coverImageId = persistedCoverId))
    }

    /**
     * A null cover, or a URL that is empty after trimming, yields null, so no image row is
     * created.
     */
    private suspend fun saveAlbumCover(cover: ImageItem?): Long? = when (cover) {
        null -> null
        is ImageItem.UrlItem -> cover.url.trim().takeIf { it.isNotEmpty() }?.let { imageDao.insertOrGetUrl(it) }
        is ImageItem.FileItem -> imageDao.insertImage(cover.toEntity())
    }

    private fun artistsJsonOf(entity: com.velnoro.p3.data.room.entities.SourceTrackEntity): String? = entity.artistsJson

    // Returns null when the stored JSON is not a list of strings.
    private fun decodeArtistNames(artistsJson: String): List<String>? {
        // Any decode failure becomes null rather than an empty list, so callers can tell bad JSON
        // from no artists.
        return runCatching { Json.decodeFromString<List<String>>(artistsJson) }
            .getOrNull()
    }

    /**
     * Trimming runs before distinct, so " A" and "A" collapse to one "A"; first-occurrence order
     * is kept.
     */
    private fun cleanArtistNames(artistNames: List<String>): List<String> = artistNames
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    private data class CoreMergeOutcome(
        val result: Either<Marker, EntangledTrack>,
        val affectedLinkedGroupIds: Set<Long>
    )
}

/**
 * Source types whose rows are companions of a Rekordbox primary row.
 */
private val rekordboxCompanionEntityTypes = setOf(
    SourceTypeEntity.RekordboxFile,
    SourceTypeEntity.RekordboxSoundcloud,
    SourceTypeEntity.RekordboxTidal,
    SourceTypeEntity.RekordboxBeatport,
    SourceTypeEntity.RekordboxBeatsource,
)

/**
 * Sorts rows deterministically by `(source type name, idAtSource, id)`, splits off companion rows,
 * and pairs by index: k-th Rekordbox primary row maps to the k-th companion row, if any.
 * Every non-companion row becomes one logical group.
 */
internal fun logicalSourceGroups(sourceTracks: List<SourceTrackEntity>): List<SourceTrackLogicalGroup> {
    val companionEntityTypes = rekordboxCompanionEntityTypes

    val sortedRows = sourceTracks.sortedWith(
        compareBy<SourceTrackEntity> { it.sourceType.name }
            .thenBy { it.idAtSource }
            .thenBy { it.id },
    )

    // All five companion types share one index sequence, ordered by type name first.
    val companionEntityRows = sortedRows.filter { it.sourceType in companionEntityTypes }

    // Pairing is by sorted position, not by any shared id. With primaries [A, B] and companions
    // [C1], A gets C1 and B gets none. Companions beyond the primary count are dropped.
    val primaryEntityRowsWithCompanions = sortedRows
        .filter { it.sourceType == SourceTypeEntity.Rekordbox }
        .mapIndexed { index, primaryEntityRow ->
            primaryEntityRow to listOfNotNull(companionEntityRows.getOrNull(index))
        }
        .toMap()

    // Companion rows never form their own group. Non-Rekordbox rows get an empty companion list.
    val primaryEntityRows = sortedRows.filter { it.sourceType !in companionEntityTypes }

    return primaryEntityRows.map { primaryEntityRow ->
        SourceTrackLogicalGroup(
            primary = primaryEntityRow,
            companions = primaryEntityRowsWithCompanions[primaryEntityRow].orEmpty(),
        )
    }
}
