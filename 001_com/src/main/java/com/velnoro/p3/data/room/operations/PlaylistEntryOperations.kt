package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Instant

class PlaylistEntryOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val playlistPositionReplacer: PlaylistPositionReplacer,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
    private val syncMetaDao: SyncMetaDao? = null,
    private val sourceInstanceDao: SourceInstanceDao? = null
) {
    /**
     * Updates the addedAt of one playlist occurrence of a track.
     *
     * No-op when the referenced source track can't be resolved.
     */
    suspend fun updatePlaylistEntryAddedAt(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        addedAt: Instant?,
        occurrenceIndex: Int,
    ): Either<Marker, Unit> =
        try {
            val key = tag.toDbKey()
            // An unresolvable source track still returns Right, so callers cannot tell a skipped
            // update from an applied one.
            val sourceTrackId =
                resolveSourceTrackId(trackId, trackIdAtSource, key)
                    ?: return Either.Right(Unit)
            // occurrenceIndex picks which entry to change when the same track appears more than
            // once in the playlist.
            sourceTrackPlaylistPositionDao.updateAddedAtByOccurrence(
                sourceTrackId,
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource,
                addedAt,
                occurrenceIndex
            )
            Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown rather than turned into a
            // Left like other failures.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) {
                "Failed to update playlist entry addedAt: ${e.message}"
            }
            // Every other failure becomes the same Marker, so the cause is only in the log.
            Either.Left(Marker.instance)
        }

    companion object {
        private const val TAG = "PlaylistEntryOperations"

        private const val LOOKUP_BATCH = 500

        /**
         * A getter, so Logger2.instance() is called on each use rather than once.
         */
        private val logger: Logger2 get() = Logger2.instance()
    }
}
