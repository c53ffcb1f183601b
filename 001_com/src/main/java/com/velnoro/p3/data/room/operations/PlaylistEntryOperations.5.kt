package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import java.util.concurrent.CancellationException

class PlaylistEntryOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
) {
    // Removes a track from a playlist: resolves the track and its neighbour, finds the
    // matching stored entry, marks it for removal, drops the tag row when it was the only
    // copy, and notifies listeners.
    suspend fun removePlaylistEntry(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
    ): Either<Marker, Unit> {
        if (!tag.capabilities.canRemoveTracks) {
            logger.debug("PlaylistEntryOperations") { "Refusing unsupported playlist removal: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(Marker.instance)
        }
        return try {
            val tagKey = tag.toDbKey()
            val sourceTrackId = resolveSourceTrackId(trackId, trackIdAtSource, tagKey) ?: return Either.Right(Unit)
            val beforeSourceTrackId =
                beforeTrackId?.let { resolveSourceTrackId(it, beforeTrackIdAtSource.orEmpty(), tagKey) }
            // Sorted by position so list indexes follow playlist order, and "before the neighbour"
            // means a lower index.
            val entries = sourceTrackPlaylistPositionDao.getByPlaylist(
                tagKey.tagSource,
                tagKey.sourceId,
                tagKey.tagIdAtSource,
            ).sortedBy { it.position }
            val targetIndex = if (beforeSourceTrackId == null) {
                entries.indexOfLast { it.sourceTrackId == sourceTrackId }
            } else {
                // Takes the zero-based nth copy of the neighbour. With the neighbour at indexes 2,
                // 5 and 9 and occurrence 1, the search starts at index 4 and walks back to the
                // nearest copy of the track.
                val beforeIndex = entries.withIndex()
                    .filter { it.value.sourceTrackId == beforeSourceTrackId }
                    .getOrNull(beforeTrackIdOccurrence)
                    ?.index
                    ?: -1
                // An unmatched neighbour or occurrence falls back to the last copy, as when no
                // neighbour is given.
                if (beforeIndex == -1) {
                    entries.indexOfLast { it.sourceTrackId == sourceTrackId }
                } else {
                    (beforeIndex - 1 downTo 0).firstOrNull { entries[it].sourceTrackId == sourceTrackId } ?: -1
                }
            }
            // No matching entry means nothing is stored to remove, so this still returns success.
            if (targetIndex == -1) return Either.Right(Unit)
            val position = entries[targetIndex]
            sourceTrackPlaylistPositionDao.markEntryAsPendingRemoval(
                position.sourceTrackId,
                tagKey.tagSource,
                tagKey.sourceId,
                tagKey.tagIdAtSource,
                position.position,
            )
            // The list was read before marking, so this count includes the marked entry; 1 means
            // it was the only copy.
            val remainingCopies = entries.count { it.sourceTrackId == position.sourceTrackId }
            if (remainingCopies <= 1) {
                removeOrMarkTagRow(position.sourceTrackId, tagKey)
            }
            sourceChangeNotifier.notifyListChange(tagKey.sourceId, tagKey.tagIdAtSource)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a failed
            // removal.
            if (e is CancellationException) throw e
            logger.error("PlaylistEntryOperations", e) { "Failed to remove playlist entry: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }
}
