/*
 * Deletes tracks and detaches single sources from tracks across the Room tables. Each public
 * operation reports failure as Either.Left carrying Marker and rethrows coroutine cancellation.
 * deleteTrackById clears genre and artist links, per-source visibility overrides and metadata,
 * source links and merge suggestions, and then the track row. removeSourceFromTrack does the same
 * per-source cleanup for one source link only. purgeMissingSkeletons finds tracks with no source
 * link and runs deleteTrackById on each.
 */
package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.logging.Logger2
import androidx.room3.RoomRawQuery
import java.util.concurrent.CancellationException

/**
 * Focused operations for deleting tracks and removing sources.
 *
 * Handles:
 * - deleteTrackById: full track deletion with all related data
 * - removeSourceFromTrack: remove a single source from a track
 * - purgeMissingSkeletons: delete track rows left without any source track
 */
class TrackDeletionOperations(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackGenreDao: TrackGenreDao,
    private val trackArtistDao: TrackArtistDao,
    private val metadataDao: EntityMetadataDao,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val visibilityOps: VisibilityOperations,
    private val captureOps: CollectionSyncCaptureOperations? = null,
) {
    suspend fun deleteTrackById(trackId: Long): Either<Marker, Unit> {
        return try {
            // Recorded before any row is deleted; when captureOps is null, nothing is recorded.
            captureOps?.recordTrackRemoval(trackId)

            trackGenreDao.deleteGenresForTrack(trackId)
            trackArtistDao.deleteArtistsForTrack(trackId)

            // The links must be read before deleteByParentTrackId below removes them, because each
            // link's source type, source id and idAtSource key the override and metadata cleanup.
            val sourceLinks = sourceTrackDao.getByParentTrackId(trackId)
            sourceLinks.forEach { link ->
                visibilityOps.clearTrackUserOverride(
                    link.sourceType.toDomain(),
                    link.sourceId,
                    link.idAtSource,
                )
                metadataDao.deleteMetadataForEntityAtSource(
                    link.idAtSource,
                    MetadataEntityType.Track,
                    link.sourceType,
                    link.sourceId
                )
            }
            // Only after the per-link cleanup above has used every link are the links removed in
            // one call.
            sourceTrackDao.deleteByParentTrackId(trackId)

            mergeSuggestionDao.deleteSuggestionsForTrack(trackId)

            // The Long id is narrowed with toInt for this DAO call.
            trackDao.deleteTrackById(trackId.toInt())
            Either.Right(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger().errorWithThrowable(TAG, e) { "Failed to delete track $trackId: ${e.message}" }
            // The outcome is only success or a bare marker; the cause is kept only in the log.
            Either.Left(Marker.instance)
        }
    }

    suspend fun removeSourceFromTrack(trackId: Long, source: TrackSource): Either<Marker, Unit> {
        return try {
            // The DAO lookup and metadata delete take the entity form of the source type, while
            // the visibility call below takes the domain type directly.
            val sourceTypeEntity = source.source.type.toEntity()
            val sourceId = source.source.id
            // Nothing to remove when the source track is not stored
            val sourceTrack = sourceTrackDao.getBySourceAndIdAtSource(
                sourceTypeEntity,
                sourceId,
                source.idAtSource,
            ) ?: return Either.Right(Unit)

            captureOps?.recordSourceTrackRemoval(sourceTrack)

            visibilityOps.clearTrackUserOverride(
                source.source.type,
                sourceId,
                source.idAtSource,
            )
            metadataDao.deleteMetadataForEntityAtSource(
                source.idAtSource,
                MetadataEntityType.Track,
                sourceTypeEntity,
                sourceId
            )
            // Only the source link row is removed, and the parent track stays even if no links
            // remain. purgeMissingSkeletons can delete such a track later; trackId here serves
            // only the log message.
            sourceTrackDao.deleteById(sourceTrack.id)
            Either.Right(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger().errorWithThrowable(TAG, e) { "Failed to remove source from track $trackId: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }

    /**
     * Deletes every track row that no source track points at any more (the skeleton left by a
     * removed source), each through [deleteTrackById].
     */
    suspend fun purgeMissingSkeletons() {
        // Selects every track_id with no source_tracks row whose parent_track_id matches it.
        val skeletonIds = trackDao.getTrackIdsRaw(RoomRawQuery(SKELETON_TRACK_IDS_SQL)).map { it.trackId }
        // Each Either result is discarded, so a failed deletion is only logged and the loop goes
        // on to the next id.
        skeletonIds.forEach { deleteTrackById(it) }
    }

    companion object {
        private const val TAG = "TrackDeletionOperations"
        private const val SKELETON_TRACK_IDS_SQL =
            "SELECT t.track_id FROM tracks t " +
                "WHERE NOT EXISTS (SELECT 1 FROM source_tracks s WHERE s.parent_track_id = t.track_id)"

        private fun logger() = Logger2.instance()
    }
}
