/*
 * Removes everything stored for a source and for the sources that SourceTypeRules treats as the
 * same or as its companions. Tracks linked only to those sources are deleted, and tracks that also
 * have other links only lose the matching links. After that, matching tags and visibility states
 * are removed and a change is reported for the source. The public entry points turn any exception
 * other than cancellation into Either.Left(Marker.instance). The private worker runs its steps in
 * a fixed order and returns at the first Left, so no later step runs after a failure.
 */
package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceTypeRules
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.mappers.SourceInstanceMapper
import com.velnoro.p3.logging.Logger2

/**
 * Operations for deleting data from source instances.
 * 
 * Handles:
 * - Removing sources from tracks
 * - Deleting tracks
 * - Deleting tags
 * - Deleting source data
 */
class SourceDataDeletionOperations internal constructor(
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceInstanceMapper: SourceInstanceMapper,
    private val entityBuilders: EntityBuilders,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val trackDeletionOps: TrackDeletionOperations,
    private val tagQueryOps: TagQueryOperations,
    private val tagOps: TagOperations,
    private val visibilityOps: VisibilityOperations
) {
    /**
     * Holds the log tag and a logger accessor that every method shares.
     */
    companion object {
        private const val TAG = "SourceDataDeletionOperations"
        /**
         * The getter calls Logger2.instance() on each access instead of keeping a reference.
         */
        private val logger: Logger2
            get() = Logger2.instance()
    }
    
    // ============================================================
    // HELPER METHODS
    // ============================================================
    
    private suspend fun getTrackById(trackId: Long): EntangledTrack? = 
        entityBuilders.buildEntangledTrack(trackId)
    
    /**
     * Returns the ids of the parent tracks linked to this instance's id. Different instances can
     * share a track, so the caller removes duplicates.
     */
    private suspend fun getTrackIdsBySourceInstance(source: Source): List<Long> =
        sourceTrackDao.getParentTrackIdsBySourceId(source.id)

    /**
     * Public pass-through to trackDeletionOps, which the worker also uses when every link on a
     * track matches the target.
     */
    suspend fun deleteTrackById(trackId: Long): Either<Marker, Unit> =
        trackDeletionOps.deleteTrackById(trackId)

    /**
     * Public pass-through that detaches a single link. The worker uses it when a track keeps other
     * sources.
     */
    suspend fun removeSourceFromTrack(trackId: Long, source: TrackSource): Either<Marker, Unit> =
        trackDeletionOps.removeSourceFromTrack(trackId, source)
    
    // ============================================================
    // PUBLIC API
    // ============================================================

    /**
     * Delete all data associated with a source instance.
     */
    suspend fun deleteSourceData(source: Source): Either<Marker, Unit> {
        // The try covers the whole deletion, so an unexpected exception is logged and reported as
        // a Left instead of escaping.
        try {
            logger.info(TAG) { "Starting deleteSourceData for source ${source.displayName} (id=${source.id}, type=${source.type})" }

            return deleteAllSourceData(source)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so that it still propagates and is not reported
            // as an ordinary failure.
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to delete source data for ${source.type} (${source.id}): ${e.message}" }
            return Either.Left(Marker.instance)
        }
    }

    /**
     * Delete all data associated with a specific source instance
     */
    private suspend fun deleteAllSourceData(source: Source): Either<Marker, Unit> {
        // Loads every stored source instance. Entries for which the mapper returns null are
        // silently dropped from the match.
        val allSourceEntities = sourceInstanceDao.getAll()
        val allSourceInstances = allSourceEntities.mapNotNull { sourceInstanceMapper.toDomain(it) }
        // Keeps only the stored instances that isSameOrCompanion accepts against the given source.
        val targetSources = allSourceInstances.filter { it.isTargetSource(source) }

        logger.debug(TAG) {
            "Found ${allSourceEntities.size} total source entities, ${targetSources.size} target instances"
        }

        // 1. Identify affected tracks
        val allTrackIds = targetSources.flatMap { instance ->
            getTrackIdsBySourceInstance(instance)
        }.distinct()

        logger.info(TAG) { "Deleting data for source ${source.displayName}. Found ${targetSources.size} target instances and ${allTrackIds.size} tracks." }

        // 2. Process tracks
        var deletedTracks = 0
        // These counters are used only in the summary log line.
        var detachedSources = 0
        // Example: a track has links A, A again with the same source id and idAtSource, and B,
        // where A is a target. distinctBy folds the two A links into one, and sourcesToKeep is
        // [B]. Only A is detached, so detachedSources goes up by 1. If the track had only A links,
        // it would be deleted instead.
        allTrackIds.forEach { trackId ->
            (getTrackById(trackId))?.let { track ->
                // Drop duplicate links to the same item of the same source
                val sourcesSequence = track.sources.distinctBy { it.source.id to it.idAtSource }
                
                // Only process if it has the target source
                if (sourcesSequence.any { it.source.isTargetSource(source) }) {
                    val sourcesToKeep = sourcesSequence.filter { !it.source.isTargetSource(source) }.toList()

                    // An empty list means every remaining link belongs to the target set, so the
                    // whole track goes.
                    if (sourcesToKeep.isEmpty()) {
                        // No other sources remain, delete entire track
                        when (val result = deleteTrackById(trackId)) {
                            is Either.Left -> {
                                logger.error(TAG) { "Failed to delete track $trackId" }
                                // Because forEach is inline, this return leaves
                                // deleteAllSourceData itself. The remaining tracks, the tags,
                                // visibility cleanup and the notification are all skipped.
                                return Either.Left(result.value)
                            }
                            is Either.Right -> deletedTracks++
                        }
                    } else {
                        // Other sources exist, just detach target TrackSources
                        sourcesSequence
                            .filter { it.source.isTargetSource(source) }
                            .forEach { detachMe ->
                                when (val result = removeSourceFromTrack(trackId, detachMe)) {
                                    is Either.Left -> { return Either.Left(result.value) }
                                    is Either.Right -> detachedSources++
                                }
                            }
                    }
                }
            }
        }
        logger.info(TAG) { "Track processing complete: deleted $deletedTracks tracks, detached $detachedSources source links" }

        // 3. Delete associated tags
        val allTagsResult = tagQueryOps.getAllTags(null)
        // A failed tag query stops the deletion and is reported as a failure.
        val allTags = when (val tagResult = allTagsResult) {
            is Either.Right -> tagResult.value
            is Either.Left -> {
                // The Left carries Marker.instance, not the value from the query.
                logger.error(TAG) { "Failed to query tags" }
                return Either.Left(Marker.instance)
            }
        }

        // A tag matches when the source on its source link passes the same same-or-companion test
        // as the tracks.
        val sourceTags = allTags.filter { it.source.source.isTargetSource(source) }
        logger.debug(TAG) { "Found ${sourceTags.size} tags to delete" }
        // Each tag is deleted permanently by its link id and source. The first failure returns
        // that Left, and the later steps do not run.
        sourceTags.forEach { tag ->
            when (val result = tagOps.permanentlyDeleteTag(tag.source.id, tag.source.source)) {
                is Either.Left -> { return Either.Left(result.value) }
                is Either.Right -> { /* success */ }
            }
        }

        // 4. Clean up visibility states
        visibilityOps.deleteAllForSources(targetSources)

        logger.info(TAG) { "deleteSourceData completed successfully for ${source.displayName}" }
        // This point is reached only after every step has succeeded. The notice uses the id of the
        // given source, not the id of each matched instance.
        sourceChangeNotifier.notifyChange(source.id)
        return Either.Right(Unit)
    }
    
    /**
     * Delete all data associated with a specific source instance
     */
    suspend fun deleteSourceInstanceData(source: Source): Either<Marker, Unit> {
        // Delegates to deleteSourceData, which already catches exceptions, so this handler only
        // sees what escapes that call.
        try {
            return deleteSourceData(source)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to delete source instance data for ${source.type} (${source.id}): ${e.message}" }
            return Either.Left(Marker.instance)
        }
    }

    /**
     * Matching is symmetric in intent but is called with the candidate as this and the requested
     * source as target.
     */
    private fun Source.isTargetSource(target: Source): Boolean {
        return SourceTypeRules.isSameOrCompanion(this, target)
    }
}
