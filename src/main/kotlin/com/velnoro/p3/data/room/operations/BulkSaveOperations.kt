package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/**
 * Bulk save coordinator for third-party imports.
 * Uses TrackTagOperations and TrackWriteOperations to save tracks and tags; notifies SourceChangeNotifier on success.
 */
class BulkSaveOperations internal constructor(
    private val trackTagOps: TrackTagOperations,        // tag persistence
    private val trackWriteOps: TrackWriteOperations,    // track bulk write
    private val sourceChangeNotifier: SourceChangeNotifier  // change notification
) {
    companion object {
        private const val TAG = "BulkSaveOperations"
        private val logger get() = Logger2.getInstance()
    }

    /**
     * Saves tracks and tags imported from a source.
     *
     * Ensures tags are persisted, saves tracks, and notifies on success; returns the first save failure.
     * EXAMPLE: bulkSaveFromSource(source, tracks, tags) → save, then SourceChangeNotifier.notifyChange(source.id)
     */
    suspend fun bulkSaveFromSource(
        source: Source,
        tracks: List<SourcedTrack>,
        tags: List<Tag>
    ): Either<Marker, Unit> {
        try {
            // Ensure all tags exist in global tags table before tracks reference them
            for (tag in tags) {
                // If a tag fails to persist, the exception skips the track save and ends as a Left
                // below.
                trackTagOps.ensureTagPersisted(tag)
            }

            // Save tracks
            val saveResult = trackWriteOps.saveTracks(tracks, true)
            // A failed track save returns before notifying, so observers never see a change that
            // did not land. Tags persisted above are not undone here.
            if (saveResult.isLeft()) return saveResult

            // Notify change on success for external observers
            if (tracks.isNotEmpty() || tags.isNotEmpty()) {
                sourceChangeNotifier.notifyChange(source.id)
            }

            return Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown instead of being logged and
            // turned into a Left.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Bulk save failed: ${e.message}" }
            // Every failure maps to the same Marker; details exist only in the log.
            return Either.Left(Marker.instance)
        }
    }
}
