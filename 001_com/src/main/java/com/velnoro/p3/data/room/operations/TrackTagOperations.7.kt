package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Instant

internal class TrackTagOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {

    /**
     * Places the added tracks before the given occurrence of the before-track, reusing data from
     * matching pending removals.
     */
    private suspend fun placeAddedTracks(
        requestToSourceTrackIds: List<Pair<TrackAddToTagRequest, Long>>,
        tag: Tag,
        pendingRemovals: Map<Long, MutableList<SourceTrackPlaylistPositionEntity>>,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int
    ) {
        val beforeSourceTrackId =
            resolveSingleSourceTrackId(beforeTrackId, tag, beforeTrackIdAtSource.orEmpty())
        val key = tag.toDbKey()

        // Consume one pending removal per added track so its added-at and item id can be carried over.
        val removedBySourceTrackId = requestToSourceTrackIds.associate { (_, sourceTrackId) ->
            val removed = pendingRemovals[sourceTrackId]?.removeFirstOrNull()
            // Only when a pending removal was consumed is its old row deleted, by its recorded
            // position, before the track is placed again.
            if (removed != null) {
                sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                    sourceTrackId,
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    removed.position
                )
            }
            // With a source track id repeated in the request list, each repeat consumes its own
            // removal, but only the last pair stays in this map.
            sourceTrackId to removed
        }

        val requestTrackIds = requestToSourceTrackIds.map { it.second }
        // A value given in the request wins over the one carried from the removed row; with
        // neither, the entry maps to null.
        val addedAtByTrackId = requestToSourceTrackIds.associate { (request, sourceTrackId) ->
            sourceTrackId to (request.addedAt ?: removedBySourceTrackId[sourceTrackId]?.addedAt)
        }
        val playlistItemIdsByTrackId = requestToSourceTrackIds.associate { (request, sourceTrackId) ->
            sourceTrackId to (request.playlistItemIdAtSource
                ?: removedBySourceTrackId[sourceTrackId]?.playlistItemIdAtSource)
        }
        assignPlaylistPositions(
            requestTrackIds,
            tag,
            beforeSourceTrackId,
            beforeTrackIdOccurrence,
            addedAtByTrackId,
            playlistItemIdsByTrackId,
            true
        )
    }

    /**
     * Records [savedAt] as the added-at time of [trackId] in [tag], creating the tag and source track
     * rows if needed. Returns [Marker] on failure.
     */
    suspend fun stampLocalSavedAt(
        trackId: Long, tag: Tag, savedAt: Instant
    ): Either<Marker, Unit> {
        return try {
            ensureTagPersisted(tag)
            // With no source track id, Marker is returned and nothing further is stamped.
            val sourceTrackId = resolveOrCreateSourceTrackId(trackId, tag, "")
                ?: return Either.Left(Marker)
            val requests = listOf(TrackAddToTagRequest(trackId, null, savedAt) to sourceTrackId)
            ensureUnorderedAddedAt(tag, requests, fallbackToNow = true)
            Either.Right(Unit)

        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation keeps propagating instead of
            // being logged and turned into Marker.
            if (e is CancellationException) {
                throw e
            }
            Logger2.instance().errorWithThrowable("TrackTagOperations", e) { "Failed to stamp local saved-at: ${e.message}" }
            Either.Left(Marker)
        }
    }
}
