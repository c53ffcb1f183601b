package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/**
 * Manages tag-to-track associations.
 */

class TrackTagOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao
) {
    /**
     * Resolves each instance id to a source track and tags it. For ordered tags, tracks not yet
     * positioned in the playlist get positions assigned. Returns Left when the tag cannot take
     * tracks or when any step fails.
     */
    suspend fun addOrRescopeTagBatch(
        trackId: Long,
        instanceIds: List<String>,
        tag: Tag
    ): Either<Marker, Unit> {
        // Checked before any writes, so a refused tag leaves storage unchanged.
        val supported = tag.capabilities.canAddTracks
        if (!supported) {
            Logger2.instance().warn("TrackTagOperations") { "Refusing unsupported batch list addition: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(Marker.ERROR)
        }

        return try {
            // The tag is persisted first so the track associations below have a row to point at.
            ensureTagPersisted(tag)
            // Instance ids that resolve to null are dropped without failing the batch.
            val trackIds = instanceIds.mapNotNull { resolveOrCreateSourceTrackId(trackId, tag, it) }
            for (id in trackIds) tagSourceTrack(id, tag)
            if (tag.capabilities.hasOrder) {
                val dbKey = tag.toDbKey()
                val existingEntries = sourceTrackPlaylistPositionDao.getByPlaylist(dbKey.tagSource, dbKey.sourceId, dbKey.tagIdAtSource)
                val existingTrackIds = existingEntries.map { it.sourceTrackId }.toSet()
                // Tracks already in the playlist keep their current positions; only newly tagged
                // ones are positioned.
                val newTrackIds = trackIds.filter { it !in existingTrackIds }
                if (newTrackIds.isNotEmpty()) {
                    assignPlaylistPositions(newTrackIds, tag, null, 0)
                }
            }
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown instead of being reported
            // as Left like other failures.
            if (e is CancellationException) throw e
            Logger2.instance().errorWithThrowable("TrackTagOperations", e) { "Failed to batch-add tag: ${e.message}" }
            Either.Left(Marker.ERROR)
        }
    }
}
