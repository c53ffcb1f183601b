package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.OperationError
import com.velnoro.djlibrary.domain.core.Tag
import java.util.concurrent.CancellationException

class PlaylistEntryOperations(
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
) {
    suspend fun removePlaylistEntryByPosition(
        tag: Tag,
        trackId: Long,
        position: Int,
    ): Either<OperationError, Unit> {
        if (!tag.capabilities.canRemoveTracks) {
            logger.warn("PlaylistEntryOperations") { "Refusing unsupported positioned removal: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(OperationError.FAILED)
        }

        return try {
            val key = tag.toDbKey()
            val sourceTrackId = resolveSourceTrackIdByParent(trackId, key)
            // Any source track under this parent counts as the same track, so the entry is found
            // even when the resolved id is null or differs.
            val acceptedSourceTrackIds = sourceTrackDao.getByParentTrackId(trackId)
                .map { it.id }
                .toSet() + setOfNotNull(sourceTrackId)
            val allTagEntries = sourceTrackPlaylistPositionDao.getByPlaylist(
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource,
            )
            val candidateEntries = allTagEntries.filter { it.sourceTrackId in acceptedSourceTrackIds }
            // Prefer an exact match on position and source track, then any entry at that position,
            // then the only candidate if there is exactly one.
            val entry = candidateEntries.firstOrNull {
                it.position == position && it.sourceTrackId == sourceTrackId
            } ?: candidateEntries.firstOrNull { it.position == position }
                ?: candidateEntries.singleOrNull()
            // A missing entry is not an error: the list change is still notified and Right is
            // returned.
            entry?.let {
                sourceTrackPlaylistPositionDao.markEntryAsPendingRemoval(
                    it.sourceTrackId,
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    it.position,
                )
                // The tag row goes only when the playlist held this source track at most once.
                if (allTagEntries.count { e -> e.sourceTrackId == it.sourceTrackId } <= 1) {
                    // The count comes from entries read before the marking, so 1 means the entry
                    // just marked was the only one.
                    removeOrMarkTagRow(it.sourceTrackId, key)
                }
            }
            sourceChangeNotifier.notifyListChange(
                key.sourceId,
                key.tagIdAtSource,
            )
            Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so the caller's scope still sees it; otherwise it
            // would be logged and returned as FAILED like any other error.
            if (e is CancellationException) throw e
            logger.error("PlaylistEntryOperations", throwable = e) { "Failed to remove playlist entry by position: ${e.message}" }
            Either.Left(OperationError.FAILED)
        }
    }
}
