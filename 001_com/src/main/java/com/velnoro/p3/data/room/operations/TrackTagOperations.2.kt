package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/**
 * Operations for managing tag-track associations.
 */
class TrackTagOperations(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val tagUsageStatsDao: TagUsageStatsDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
) {
    /**
     * Add or rescope a tag association for a track.
     * Ensures the tag is persisted, tags the resolved source tracks and,
     * for ordered tags, assigns playlist positions.
     */
    suspend fun addOrRescopeTag(
        trackId: Long,
        trackIdAtSource: String?,
        tag: Tag,
        beforeTrackId: Long? = null,
        beforeTrackIdAtSource: String? = null
    ): Either<Marker, Unit> {
        // Checked before any write, so a list that cannot take tracks gets no tag row, association
        // or position.
        if (!tag.capabilities.canAddTracks) {
            Logger2.instance().warn(TAG) {
                "Refusing unsupported list addition: ${tag.platformListKind}:${tag.id}"
            }
            return Either.Left(Marker.FAILURE)
        }

        return try {
            // Ensure the tag exists
            ensureTagPersisted(tag)

            // Find source tracks to tangle
            val sourceTrackIdsToTangle = resolveSourceTrackIds(trackId, tag, trackIdAtSource ?: "")
            
            sourceTrackIdsToTangle.forEach { sourceTrackId ->
                // Tangle the tag to the source track(s)
                tagSourceTrack(sourceTrackId, tag)
            }
            
            // Cross-source sibling cascade: propagate the addition to linked sibling tags
            if (tag.linkGroupId != null) {
                // The cascade runs only for tags in a link group, and before positions are
                // assigned.
                crossSourceAdditionOps.cascadeAddToSiblings(trackId, tag)
            }

            // Handle playlist position if tag supports ordering
            if (tag.capabilities.hasOrder) {
                // Positions already stored for this playlist
                val key = tag.toDbKey()
                val existingPositions = sourceTrackPlaylistPositionDao.getByPlaylist(
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource
                )
                
                // A null source id is passed as an empty string, as with the main track above.
                val beforeSourceTrackId = resolveSingleSourceTrackId(beforeTrackId, tag, beforeTrackIdAtSource ?: "")
                
                // Only tracks without a stored position get one, so rescoping an already-placed
                // track keeps its current order; if every track is placed, nothing is assigned.
                val positionsToAssign = sourceTrackIdsToTangle.filter { id -> existingPositions.none { it.sourceTrackId == id } }
                if (positionsToAssign.isNotEmpty()) {
                    assignPlaylistPositions(positionsToAssign, tag, beforeSourceTrackId, 0)
                }
            }
            
            // Listeners are notified only after every write succeeds; any exception skips this and
            // returns FAILURE.
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as an ordinary failure.
            if (e is CancellationException) throw e
            Logger2.instance().errorWithThrowable(TAG, e) { "Failed to add tag: ${e.message}" }
            Either.Left(Marker.FAILURE)
        }
    }
    
    private companion object {
        const val TAG = "TrackTagOperations"
    }
}
