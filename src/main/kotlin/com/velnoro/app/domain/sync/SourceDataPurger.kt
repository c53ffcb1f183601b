package com.velnoro.app.domain.sync

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import java.util.concurrent.CancellationException

/**
 * [SourceSync] that deletes all locally stored data for a source.
 *
 * Clears the source's records via [TrackRepository.deleteSourceData], then deletes every
 * stored tag snapshot for the source. Failures are returned as [Either.Left]; cancellation
 * is rethrown.
 */
class SourceDataPurger(
    private val trackRepository: TrackRepository,
    private val snapshots: TagSnapshotStore,
) : SourceSync {
    /**
     * Failures from either the repository or the snapshot store come back as Left rather than
     * being thrown.
     */
    override suspend fun purgeSource(source: Source): Either<Throwable, Unit> = try {
        // Runs first; if it throws, no snapshots are deleted.
        trackRepository.deleteSourceData(source)

        // Delete any cached tag snapshot blobs — list all cached tag names first, then delete each.
        val cachedTagNames = snapshots.listTagNames(source)
        for (tag in cachedTagNames) {
            snapshots.deleteSnapshot(source, tag)
        }
        Unit.right()
    } catch (t: Throwable) {
        // Cancellation must propagate; returning it as Left would let a cancelled caller carry on.
        if (t is CancellationException) throw t
        t.left()
    }
}
