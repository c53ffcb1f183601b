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
import kotlin.time.Instant
import com.velnoro.app.platform.features.isConfigured
import kotlin.time.TimeSource
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.djlibrary.domain.core.OperationError
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.app.domain.sync.SnapshotItem
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import kotlin.time.Duration
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.mappers.toEntity
import javax.inject.Inject

class PlaylistEntryOperations internal constructor(
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val playlistPositionReplacer: PlaylistPositionReplacer,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
    private val syncMetaDao: SyncMetaDao? = null,
    private val sourceInstanceDao: SourceInstanceDao? = null,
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

/**
 * Moves playlist entries by rewriting their stored sort positions, then tells listeners that the
 * list changed.
 */

  /**
   * Returns Right on success or when the moving occurrence is absent, and Left on an unsupported
   * list or any failure.
   */
  suspend fun moveTrackInPlaylist(
    trackId: Long,
    trackIdAtSource: String,
    playlistTag: Tag,
    trackIdOccurrence: Int,
    beforeTrackId: Long?,
    beforeTrackIdAtSource: String?,
    beforeTrackIdOccurrence: Int,
  ): Either<Marker, Unit> {
    // Rejects lists that lack order or reordering before any database access.
    if (!(playlistTag.capabilities.hasOrder && playlistTag.capabilities.canReorder)) {
      logger.warn(TAG) {
        "Refusing unsupported list reorder: ${playlistTag.platformListKind}:${playlistTag.id}"
      }
      return Either.Left(Marker.instance)
    }

    return try {
      val playlistKey = playlistTag.toDbKey()
      val totalStart = if (isConfigured()) TimeSource.Monotonic.markNow() else null

      val (existingEntity, itemLookupDuration) =
        PlaylistTag@ timedValue {
          sourceTrackPlaylistPositionDao.getOccurrencePositionByParentTrack(
            parentTrackId = trackId,
            idAtSource = trackIdAtSource,
            tagSource = playlistKey.tagSource,
            sourceId = playlistKey.sourceId,
            tagIdAtSource = playlistKey.tagIdAtSource,
            occurrenceIndex = trackIdOccurrence,
          )
        }

      // The moving occurrence is not stored, so nothing is written and no change is notified.
      if (existingEntity == null) {
        return Either.Right(Unit)
      }

      val (anchorPosition, anchorLookupDuration) =
        RightShiftDestination@ timedValue {
          if (beforeTrackId == null) {
            null
          } else {
            // A null beforeTrackIdAtSource or an anchor missing from the list throws here and ends
            // as Left through the catch below.
            sourceTrackPlaylistPositionDao
              .getOccurrencePositionByParentTrack(
                parentTrackId = beforeTrackId,
                idAtSource = requireNotNull(beforeTrackIdAtSource),
                tagSource = playlistKey.tagSource,
                sourceId = playlistKey.sourceId,
                tagIdAtSource = playlistKey.tagIdAtSource,
                occurrenceIndex = beforeTrackIdOccurrence,
              )
              ?: throw IllegalArgumentException(
                "Anchor track not found in playlist: $beforeTrackId",
              )
          }
        }

      // Bounds of the free range the track moves into: (start, end)
      val (bounds, gapLookupDuration) =
        MoveInsertionBounds@ timedValue {
          resolveMoveRange(anchorPosition, this, playlistKey, existingEntity)
        }
      val (start, end) = bounds
      val gapSize = end - start

      val rebalanceNeeded = PlaylistPositioning.needsRebalanceForMove(gapSize, 1)

      val (_, writeDuration) =
        WriteMoveOrRebalance@ timedValue {
          applyMovePosition(
            rebalanceNeeded, this, playlistKey, existingEntity, anchorPosition,
            beforeTrackIdOccurrence, start, gapSize,
          )
        }

      val (_, notifyDuration) =
        NotifyMove@ timedValue {
          // Runs only after the transaction returns, but if it throws, the result is Left even
          // though the move was saved.
          sourceChangeNotifier.notifyListChange(
            sourceId = playlistKey.sourceId,
            tagIdAtSource = playlistKey.tagIdAtSource,
          )
        }

      if (isConfigured()) {
        logger.info(TAG) {
          "moveTrackInPlaylist playlist=${playlistKey.tagSource}:${playlistKey.sourceId}:${playlistKey.tagIdAtSource} " +
              "trackId=$trackId occurrence=$trackIdOccurrence beforeTrackId=${beforeTrackId ?: "end"} " +
              "itemLookup=${itemLookupDuration} anchorLookup=${anchorLookupDuration} " +
              "gapLookup=${gapLookupDuration} write=${writeDuration} " +
              "notify=${notifyDuration} " +
              "rebalance=${rebalanceNeeded} gap=${gapSize} " +
              "from=${existingEntity.position} to=${if (rebalanceNeeded) "rebalance" else start + gapSize / 2} " +
              "total=${totalStart?.elapsedNow()}"
        }
      }

      Either.Right(Unit)
    } catch (e: Exception) {
      // Rethrown so coroutine cancellation propagates instead of becoming a Left.
      if (e is CancellationException) throw e
      logger.errorWithThrowable(TAG, e) { "Failed to move track in playlist: ${e.message}" }
      Either.Left(Marker.instance)
    }
  }

    /**
     * Moves one entry before the given track occurrence. If a local window rebalance is not
     * possible, every position of the playlist is rewritten with evenly spread gaps.
     */
    internal suspend fun performFullListRebalanceMove(
        key: TagDbKey,
        itemToMove: SourceTrackPlaylistPositionEntity,
        beforeTrackId: Long?,
        beforeTrackIdOccurrence: Int,
    ) {
        val startedAt = if (isConfigured()) TimeSource.Monotonic.markNow() else null
        val (currentRows, fetchDuration) =
            timedValue {
                sourceTrackPlaylistPositionDao
                    .getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
                    .sortedBy { it.position }
            }

        val movedIndex =
            currentRows.indexOfFirst {
                it.sourceTrackId == itemToMove.sourceTrackId &&
                    it.position == itemToMove.position
            }
        // If the row no longer exists with that position, nothing is changed.
        if (movedIndex == -1) {
            return
        }

        val reorderedRows = currentRows.toMutableList()
        // The moved row is removed before finding the insert index, so occurrences of the target
        // track are counted without it.
        reorderedRows.removeAt(movedIndex)
        val insertIndex =
            PlaylistPositioning.findInsertIndex(
                reorderedRows,
                beforeTrackId,
                beforeTrackIdOccurrence,
            )
        // A successful window rebalance has already written its rows, so the full rewrite runs
        // only when it fails.
        if (rebalanceWindow(key, reorderedRows, insertIndex, itemToMove)) {
            return
        }
        reorderedRows.add(insertIndex, itemToMove)

        val gap = PlaylistPositioning.spreadGap(reorderedRows.size, 65_536)
        val rebalancedRows =
            reorderedRows.mapIndexed { index, row ->
                row.copy(position = (index + 1) * gap)
            }
        val (_, replaceDuration) =
            timedValue {
                playlistPositionReplacer.replaceAllForPlaylist(
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    rebalancedRows,
                )
            }

        if (isConfigured()) {
            logger.info {
                "performFullListRebalanceMove playlist=${key.tagSource}:${key.sourceId}:${key.tagIdAtSource} rows=${currentRows.size} fetch=$fetchDuration replace=$replaceDuration total=${startedAt?.elapsedNow()}"
            }
        }
    }

    /**
     * Finds a window of rows around [insertIndex] where positions can be
     * respaced to make room for [moved], without colliding with any pending-removal row
     * still occupying a position there. Widens the window outward until enough
     * gap room exists. Positions are written in two passes: negative staging first to
     * clear incoming landing spots, then the final positions. Returns false (no changes
     * made) when no window has room or a new position is taken by a pending-removal row.
     */
    private suspend fun rebalanceWindow(
        key: TagDbKey,
        others: List<SourceTrackPlaylistPositionEntity>,
        insertIndex: Int,
        moved: SourceTrackPlaylistPositionEntity,
    ): Boolean {
        val MIN_GAP_FOR_INSERT = 1024L
        var radius = 8
        var chosen: List<Pair<SourceTrackPlaylistPositionEntity, Int>>? = null

        // With eight or fewer rows the loop never runs, so no window is tried and the method
        // returns false.
        while (radius < others.size) {
            val lo = (insertIndex - radius).coerceAtLeast(0)
            val hi = (insertIndex + radius).coerceAtMost(others.size)
            val lowerBound = if (lo == 0) 0L else others[lo - 1].position.toLong()
            // Past the last row the bound allows 65536 of headroom, capped at Int.MAX_VALUE so the
            // later toInt() cannot overflow.
            val upperBound = if (hi == others.size) {
                (others.lastOrNull()?.position?.toLong() ?: 0L) + 65536L
            } else {
                others[hi].position.toLong()
            }.coerceAtMost(Int.MAX_VALUE.toLong())

            val windowOthers = others.subList(lo, hi).toMutableList()
            windowOthers.add(insertIndex - lo, moved)
            // Dividing by count+1 leaves a gap below the first and above the last row. For
            // example, bounds 0 and 65536 with 15 rows give a gap of 4096 and positions
            // 4096…61440.
            val gap = (upperBound - lowerBound) / (windowOthers.size + 1)
            if (gap >= MIN_GAP_FOR_INSERT) {
                chosen = windowOthers.mapIndexed { idx, track ->
                    track to (lowerBound + gap * (idx + 1)).toInt()
                }
                break
            }
            radius *= 2
        }
        val assignments = chosen ?: return false

        val pendingOccupied = sourceTrackPlaylistPositionDao
            .getPendingRemovalRowsForSource(key.tagSource, key.sourceId)
            .filter { it.tagIdAtSource == key.tagIdAtSource }
            .map { it.sourceTrackId to it.position }
            .toHashSet()
        // This check runs before any write, so returning false leaves every row unchanged.
        if (assignments.any { (track, pos) -> (track.sourceTrackId to pos) in pendingOccupied }) {
            return false
        }

        // Two-pass renumber through safe negatives.
        assignments.forEachIndexed { idx, (track, _) ->
            sourceTrackPlaylistPositionDao.updatePosition(
                track.sourceTrackId, track.tagSource, track.sourceId, track.tagIdAtSource,
                track.position, -(idx + 1),
            )
        }
        // Rows are matched by their staged value -(idx+1), so this pass must follow the same order
        // as the first.
        assignments.forEachIndexed { idx, (track, pos) ->
            sourceTrackPlaylistPositionDao.updatePosition(
                track.sourceTrackId, track.tagSource, track.sourceId, track.tagIdAtSource,
                -(idx + 1), pos,
            )
        }
        return true
    }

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
            logger.errorWithThrowable("PlaylistEntryOperations", e) { "Failed to remove playlist entry: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }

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

    /**
     * Removes (physically deletes) or marks for removal the SourceTrackTag row for a source track
     * in a tag.
     *
     * - Non-Tangle tags: a row whose addition is still pending is deleted, a row already pending
     *   removal is left alone, and any other row is marked as pending removal.
     * - Tangle tags: always hard-delete.
     */
    private suspend fun removeOrMarkTagRow(sourceTrackId: Long, key: TagDbKey) {
        val allTags = sourceTrackTagDao.getBySourceTrackId(sourceTrackId)
        // A row matches only when tagSource, sourceId and tagIdAtSource all equal the key's.
        val existingRow = allTags.find {
            it.tagSource == key.tagSource
                && it.sourceId == key.sourceId
                && it.tagIdAtSource == key.tagIdAtSource
        }

        // Tangle tags have no pending sync state, so their rows are always deleted outright.
        if (key.tagSource != SourceTypeEntity.Tangle) {
            // A missing row gives a null status, which falls through to the else branch and is
            // marked for removal.
            when (existingRow?.status) {
                CrossRefStatus.PENDING_ADDITION -> {
                    // The addition was never synced; just remove the local row.
                    sourceTrackTagDao.delete(
                        sourceTrackId = sourceTrackId,
                        tagSource = key.tagSource,
                        sourceId = key.sourceId,
                        tagIdAtSource = key.tagIdAtSource
                    )
                }

                CrossRefStatus.PENDING_REMOVAL -> {
                    // Already queued for removal; nothing to do.
                    return
                }

                else -> {
                    // Any other status or no row: mark for removal.
                    sourceTrackTagDao.markAsPendingRemoval(
                        sourceTrackId = sourceTrackId,
                        tagSource = key.tagSource,
                        sourceId = key.sourceId,
                        tagIdAtSource = key.tagIdAtSource
                    )
                }
            }
        } else {
            // Tangle tags: hard-delete.
            sourceTrackTagDao.delete(
                sourceTrackId = sourceTrackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }
    }

    /**
     * Permanently deletes a playlist entry from a tag.
     *
     * Removes the SourceTrackPlaylistPosition for the given track and, if no positions remain in
     * the playlist for that track, removes the SourceTrackTag row.
     *
     * @param tag The tag.
     * @param trackId The local track ID.
     * @param trackIdAtSource The provider-native track identifier.
     * @return Either a Marker on failure or Unit on success.
     */
    suspend fun deletePlaylistEntryPermanently(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String
    ): Either<Marker, Unit> = try {
        val key = tag.toDbKey()
        // Resolve the source track; without one there is nothing to delete.
        val sourceTrackId =
            resolveSourceTrackId(
                trackId,
                trackIdAtSource,
                key
            )
                ?: return Unit.right()

        sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
            sourceTrackId = sourceTrackId,
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource
        )

        // Every position in the playlist is loaded and then filtered in memory for this track.
        val remainingPositions =
            sourceTrackPlaylistPositionDao.getByPlaylist(
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        // Only this source track's remaining positions count. Positions of other tracks in the
        // same playlist never keep this track's tag row alive.
        val hasEntryForThisTrack = remainingPositions.any { it.sourceTrackId == sourceTrackId }
        if (!hasEntryForThisTrack) {
            // This is an unconditional hard delete, whatever the row's status, unlike the
            // pending-status handling in removeOrMarkTagRow.
            sourceTrackTagDao.delete(
                sourceTrackId = sourceTrackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }

        Unit.right()
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown so it keeps propagating; turning it into a Marker
        // would make a cancelled call look like an ordinary failure.
        if (e is CancellationException) throw e
        logger.errorWithThrowable("PlaylistEntryOperations", e) { "Failed to delete playlist entry permanently: ${e.message}" }
        Marker.instance.left()
    }

    /**
     * Cleans up PENDING_REMOVAL positions for a parent track in a specific tag.
     *
     * @param tag The tag.
     * @param trackId The parent track ID.
     */
    suspend fun cleanupPendingRemovalPositions(tag: Tag, trackId: Long) {
        val key = tag.toDbKey()
        sourceTrackPlaylistPositionDao.deletePendingRemovalForParentTrack(
            parentTrackId = trackId,
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource
        )
    }

    /**
     * Batch cleanup of PENDING_REMOVAL positions for multiple parent tracks in a tag.
     *
     * Processes the distinct [trackIds] in chunks of 500.
     */
    suspend fun cleanupPendingRemovalPositions(tag: Tag, trackIds: Collection<Long>) {
        val key = tag.toDbKey()
        // Duplicate ids are dropped first, so no id is sent twice. Chunks of 500 keep each call's
        // id list bounded. For example, 1,200 ids give calls of 500, 500 and 200, and an empty
        // collection makes no call.
        trackIds.distinct().chunked(500).forEach { chunk ->
            sourceTrackPlaylistPositionDao.deletePendingRemovalForParentTracks(
                parentTrackIds = chunk,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }
    }

// Looks up playlist entries for a tag: their count, their order as a flow, their positions as snapshot items,
// and whether stored positions match a given list.

    /**
     * Gets the count of playlist entries for a playlist tag, or 0 if the lookup fails.
     */
    suspend fun getPlaylistEntryCount(tag: Tag): Int {
        return try {
            val dbKey = tag.toDbKey()
            sourceTrackPlaylistPositionDao.countByPlaylist(
                tagSource = dbKey.tagSource,
                sourceId = dbKey.sourceId,
                tagIdAtSource = dbKey.tagIdAtSource
            )
        } catch (e: Exception) {
            // Rethrow cancellation so a cancelled coroutine stops instead of reporting a count of
            // 0.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to get playlist entry count: ${e.message}" }
            0
        }
    }

    /**
     * Emits the source track IDs of the playlist's entries in order.
     */
    fun observePlaylistOrder(tag: Tag): Flow<List<Long>> {
        val dbKey = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observePlaylistEntriesWithTrack(
            tagSource = dbKey.tagSource,
            sourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        ).map { rows ->
            rows.map { row ->
                row.sourceTrackId
            }
        }.distinctUntilChanged()
    }

    /**
     * Reads the playlist's entries as snapshot items; entries whose track comes from another source
     * get an empty ID.
     */
    suspend fun getPlaylistPositionsForTag(tag: Tag): List<SnapshotItem> {
        val dbKey = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.getPlaylistEntriesWithTrack(
            tagSource = dbKey.tagSource,
            sourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        ).map { row ->
            val effectiveId =
                if (row.trackSourceType == dbKey.tagSource && row.trackSourceId == dbKey.sourceId) {
                    row.idAtSource
                } else {
                    ""
                }
            SnapshotItem(
                idAtSource = effectiveId,
                sourceTrackId = row.sourceTrackId,
                trackId = row.parentTrackId,
                position = row.position,
                addedAt = row.addedAt,
                playlistItemIdAtSource = row.playlistItemIdAtSource
            )
        }
    }

    /**
     * Verifies both the ordered snapshot items and the reverse track-membership relation for a playlist.
     */
    suspend fun playlistPositionsMatch(tag: Tag, items: List<SnapshotItem>): Boolean {
        val dbKey = tag.toDbKey()
        val activePositions = sourceTrackPlaylistPositionDao.getByPlaylist(
            tagSource = dbKey.tagSource,
            sourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        )
        // Cheap size check before the joined rows are loaded.
        if (activePositions.size != items.size) {
            return false
        }

        // Any non-ACTIVE position row is a mismatch, even when the counts agree.
        if (activePositions.any { it.status != CrossRefStatus.ACTIVE }) {
            return false
        }

        val currentPositions = getPlaylistPositionsForTag(tag)
        // This is a second read through the track join, so its size can differ from the first.
        if (currentPositions.size != items.size) {
            return false
        }

        // Sizes are equal here, so zip drops nothing and pairs items by list order; position
        // itself is not compared. addedAt is compared to the millisecond, and two nulls count as
        // equal.
        val positionsMatch = currentPositions.zip(items).all { (current, expected) ->
            current.effectiveId == expected.effectiveId &&
                current.addedAt?.toEpochMilliseconds() == expected.addedAt?.toEpochMilliseconds() &&
                current.playlistItemIdAtSource == expected.playlistItemIdAtSource
        }
        if (!positionsMatch) {
            return false
        }

        val activeTracks = sourceTrackTagDao.getByTag(
            tagSource = dbKey.tagSource,
            sourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        )
        val activeTrackIds = activeTracks
            .filter { it.status == CrossRefStatus.ACTIVE }
            .mapTo(HashSet()) { it.sourceTrackId }
        val expectedTrackIds = activePositions.mapTo(HashSet()) { it.sourceTrackId }

        // Every tag cross-ref must be ACTIVE, and its track IDs must equal the position track IDs
        // as sets, so a track listed twice in the playlist counts once.
        return activeTracks.all { it.status == CrossRefStatus.ACTIVE } &&
            activeTrackIds == expectedTrackIds
    }

    // Rewrites the playlist positions of one tag and keeps its source track tag memberships in
    // step with them.
    suspend fun replacePlaylistPositions(
        tag: Tag,
        source: Source,
        items: List<SnapshotItem>,
        trackRepositoryForCrossRef: TrackRepository?,
        deferSoftDeletions: Boolean = false,
    ) {
        val key = tag.toDbKey()
        // Null means soft deletions are not deferred and every matched row starts ACTIVE or
        // PENDING_ADDITION by the rule below.
        val previousStatuses = if (deferSoftDeletions) previousLiveStatuses(key) else null
        val trackIds: Map<String, Long> =
            trackRepositoryForCrossRef?.findTrackIdsBySource(
                source,
                items.filter { it.trackId == null }.map { it.idAtSource },
            ) ?: emptyMap()
        // Ids are deduplicated and queried in batches of 500 per DAO call.
        val stItems = items
            .mapNotNull { item -> trackIds.trackIdOf(item) }
            .distinct()
            .chunked(500)
            .flatMap { chunk -> sourceTrackDao.getByParentTrackIds(chunk) }
        // Stable pre-sort so the order within each parent is always the same.
        val stItemsByParent = stItems
            .sortedBy { it.id }
            .groupBy { it.parentTrackId }

        val gap = PlaylistPositioning.spreadGap(items.size, 65536)
        val spPlaylists = mutableListOf<SourceTrackPlaylistPositionEntity>()
        for ((i, item) in items.withIndex()) {
            // Items whose parent track cannot be resolved get no position.
            val parentId = trackIds.trackIdOf(item) ?: continue
            // Items with a blank or "~" idAtSource are position-only: resolvable-parent items get
            // no idAtSource match, and any source track of the parent may be used as a fallback.
            val isPositionOnly = item.idAtSource.isBlank() || item.idAtSource.startsWith("~")
            // An empty id disables the idAtSource check in the second match below for items that
            // already carry a trackId.
            val effectiveIdAtSource = if (item.trackId != null && isPositionOnly) "" else item.idAtSource
            val stList = stItemsByParent[parentId].orEmpty()
            // Match order is exact source track id, then same tag source and source id with a
            // matching idAtSource, then same source only, then any source track but only for
            // position-only items; an item with no match is dropped.
            val matchedSt = stList.find { it.id == item.sourceTrackId }
                ?: stList.find { it.sourceType == key.tagSource &&
                    it.sourceId == key.sourceId &&
                    (effectiveIdAtSource.isEmpty() || it.idAtSource == effectiveIdAtSource) }
                ?: stList.find { it.sourceType == key.tagSource &&
                    it.sourceId == key.sourceId }
                ?: (if (isPositionOnly) stList.firstOrNull() else null)
                ?: continue
            // A status from the previous live set is reused per parent and source track;
            // otherwise, when deferring, a cross-source track enters as PENDING_ADDITION, else
            // ACTIVE.
            val status = previousStatuses?.take(parentId, matchedSt.id)
                ?: if (previousStatuses != null && matchedSt.isCrossSourceFor(key)) {
                    CrossRefStatus.PENDING_ADDITION
                } else {
                    CrossRefStatus.ACTIVE
                }
            // Positions follow the snapshot index times gap, so skipped items leave holes but keep
            // relative order.
            spPlaylists.add(
                SourceTrackPlaylistPositionEntity(
                    matchedSt.id, key.tagSource, key.sourceId, key.tagIdAtSource,
                    (i + 1) * gap, item.addedAt, item.playlistItemIdAtSource, status,
                )
            )
        }
        playlistPositionReplacer.replaceAllForPlaylist(
            key.tagSource,
            key.sourceId,
            key.tagIdAtSource,
            spPlaylists,
        )

        // Only tag rows in one of these statuses are candidates for deletion below; rows in any
        // other status, such as PENDING_REMOVAL, are kept.
        val existingPositionTagIds = mutableSetOf<Long>()
        val activeCrossSourceStatuses = listOf(
            CrossRefStatus.ACTIVE,
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.SYNCED_UNAVAILABLE,
        )
        val tagRows = sourceTrackTagDao.getByTag(
            key.tagSource, key.sourceId, key.tagIdAtSource,
        )
        val existingTaggings = tagRows.associateBy { it.sourceTrackId }
        val stById = stItemsByParent.values.flatten().associateBy { it.id }
        // A source track may appear several times in a playlist; its tag membership is restored
        // once.
        for (sp in spPlaylists.distinctBy { it.sourceTrackId }) {
            existingPositionTagIds.add(sp.sourceTrackId)
            val existingTagging = existingTaggings[sp.sourceTrackId]
            val instance = stById[sp.sourceTrackId]
            restoreTagMembershipForPlaylistPosition(sp, key, existingTagging, instance)
        }
        // Delete tag rows in one of those statuses whose source track has no position in this
        // snapshot.
        for (existing in tagRows.filter { it.status in activeCrossSourceStatuses }) {
            if (existing.sourceTrackId !in existingPositionTagIds) {
                sourceTrackTagDao.delete(existing.sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
                Companion.logger.debug { "Deleted stale source_track_tags row: sourceTrackId=${existing.sourceTrackId} tag=${key.tagIdAtSource}" }
            }
        }
        Companion.logger.info { "Replaced ${spPlaylists.size} playlist positions for tag ${tag.name} (${key.tagIdAtSource})" }
    }

    // Only measures the elapsed time when the feature is configured; otherwise reports zero.
    private suspend fun <T> timedValue(block: suspend () -> T): Pair<T, Duration> {
        if (isConfigured()) {
            val mark = TimeSource.Monotonic.markNow()
            val value = block()
            return value to mark.elapsedNow()
        }
        return block() to Duration.ZERO
    }

    // Groups the playlist's positions by the parent track of each instance.
    private suspend fun previousLiveStatuses(
        tagKey: TagDbKey,
    ): PreviousLiveStatuses {
        val rawStatuses = sourceTrackPlaylistPositionDao.getByPlaylist(
            tagSource = tagKey.tagSource,
            sourceId = tagKey.sourceId,
            tagIdAtSource = tagKey.tagIdAtSource,
        )
        val statusesByInstance = linkedMapOf<Long, MutableList<Pair<Long, CrossRefStatus>>>()
        val instanceParentById = linkedMapOf<Long, Long?>()
        for (position in rawStatuses) {
            val instanceId = position.sourceTrackId
            val parentId =
                instanceParentById.getOrPut(instanceId) {
                    val instance = sourceTrackDao.getById(instanceId)
                    instance?.parentTrackId
                } ?: continue
            // Keys are parent track ids; each list holds instance id and status pairs in the order
            // the positions were returned.
            statusesByInstance.getOrPut(parentId) { mutableListOf() }.add(instanceId to position.status)
        }
        return PreviousLiveStatuses(statusesByInstance)
    }

    private fun SourceTrackEntity.isCrossSourceFor(
        tagKey: TagDbKey,
    ): Boolean {
        return sourceType != tagKey.tagSource ||
            sourceId != tagKey.sourceId
    }

    /**
     * The caller passes the position's source track as [instance], already looked up.
     */
    private suspend fun restoreTagMembershipForPlaylistPosition(
        position: SourceTrackPlaylistPositionEntity,
        tagKey: TagDbKey,
        refBefore: SourceTrackTagEntity?,
        instance: SourceTrackEntity?,
    ) {
        // Only a missing link or one pending removal can need restoring; every other status
        // already counts as a member.
        when (refBefore?.status) {
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.ACTIVE,
            CrossRefStatus.SYNCED_UNAVAILABLE,
            -> return
            null, CrossRefStatus.PENDING_REMOVAL -> Unit
        }
        // A tombstoned membership stays removed even though the playlist still holds the position.
        if (isMembershipTombstoned(position = position, key = tagKey)) return
        // An instance that cannot be loaded is treated as same-source, so a new link is made
        // ACTIVE.
        val isCrossSource = instance != null && instance.isCrossSourceFor(tagKey)
        when (refBefore?.status) {
            null ->
                sourceTrackTagDao.insert(
                    SourceTrackTagEntity(
                        position.sourceTrackId,
                        tagKey.tagSource,
                        tagKey.sourceId,
                        tagKey.tagIdAtSource,
                        if (isCrossSource) CrossRefStatus.PENDING_ADDITION else CrossRefStatus.ACTIVE,
                    ),
                )
            // Cancelling a pending removal restores ACTIVE whether or not the track is
            // cross-source.
            CrossRefStatus.PENDING_REMOVAL ->
                sourceTrackTagDao.updateStatus(
                    position.sourceTrackId,
                    tagKey.tagSource,
                    tagKey.sourceId,
                    tagKey.tagIdAtSource,
                    CrossRefStatus.ACTIVE,
                )
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.ACTIVE,
            CrossRefStatus.SYNCED_UNAVAILABLE,
            -> Unit
        }
    }

    /**
     * Checks if the playlist membership for this entry is tombstoned.
     * Returns false when a DAO is missing, a lookup fails or a key part is blank.
     *
     * Lookup path:
     * 1. sourceTrackDao.getById(position.sourceTrackId) → SourceTrackEntity (has sourceId + idAtSource)
     * 2. sourceInstanceDao.getById(track.sourceId) → playlist's SourceInstance (has syncKey)
     * 3. sourceInstanceDao.getById(key.sourceId) → tag's SourceInstance (has syncKey)
     * 4. Build tag_membership key from trackKey and tagKey
     * 5. syncMetaDao.find("tag_membership", compositeKey) → tombstone check
     */
    private suspend fun isMembershipTombstoned(
        position: SourceTrackPlaylistPositionEntity,
        key: TagDbKey,
    ): Boolean {
        val metaDao = syncMetaDao ?: return false
        val instDao = sourceInstanceDao ?: return false

        val playlistTrack = sourceTrackDao.getById(position.sourceTrackId) ?: return false
        val playlistInstance = instDao.getById(playlistTrack.sourceId) ?: return false
        // The tag's instance comes from key.sourceId and can differ from the playlist track's
        // instance.
        val tagInstance = instDao.getById(key.sourceId) ?: return false

        // A blank syncKey or idAtSource would build a malformed key, so such entries count as not
        // tombstoned.
        if (playlistInstance.syncKey.isBlank() || tagInstance.syncKey.isBlank()) return false
        if (playlistTrack.idAtSource.isBlank()) return false

        val trackKey = SyncKeys.buildSourceTrackKey(playlistInstance.syncKey, playlistTrack.idAtSource)
        val tagKey = SyncKeys.buildTagKey(key.tagSource.name, tagInstance.syncKey, key.tagIdAtSource)
        val compositeKey = SyncKeys.buildTagMembershipKey(trackKey, tagKey)
        val meta = metaDao.find("tag_membership", compositeKey)
        // A missing sync-meta row means live. Only an explicit deleted flag counts as tombstoned.
        return meta?.deleted == true
    }

    suspend fun pendingRemovalIdsForTag(source: Source, tagIdAtSource: String): List<String> =
        sourceTrackPlaylistPositionDao.pendingRemovalIdsForTag(source.type.toEntity(), source.id, tagIdAtSource)

    /**
     * Deletes the pending-removal tag and playlist-position rows of the given source.
     */
    suspend fun deletePendingRemovalRowsForSource(source: Source) {
        val sourceEntity = source.type.toEntity()
        sourceTrackTagDao.deletePendingRemovalRowsForSource(sourceEntity, source.id)
        sourceTrackPlaylistPositionDao.deletePendingRemovalRowsForSource(sourceEntity, source.id)
        logger.debug { "Cleaned up PENDING_REMOVAL rows for source ${source.type.name}:${source.id}" }
    }

    private suspend fun resolveSourceTrackId(trackId: Long, trackIdAtSource: String, key: TagDbKey): Long? {
        // For Tangle tags the Tangle source track is ensured first, even when the link search
        // below ends up picking another row.
        if (key.tagSource == SourceTypeEntity.Tangle) {
            val st = tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
            // An empty trackIdAtSource, or one equal to the numeric trackId, means the Tangle row
            // itself; its id may be null.
            if (trackIdAtSource.isEmpty() || trackIdAtSource == trackId.toString()) {
                return st?.id
            }
        }
        // Prefer a link matching idAtSource, else any link of the tag's source.
        val allLinks = sourceTrackDao.getByParentTrackId(trackId)
        // First pass needs the same source type and id plus a matching idAtSource, where an empty
        // trackIdAtSource matches any link.
        val stt = allLinks.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId &&
                (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
        } ?: allLinks.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId
        }
        return stt?.id
    }

    // Tangle keys first use the ensured Tangle source track; if there is none, or the key
    // is not a Tangle one, the parent's source tracks are searched for a match of the key.
    private suspend fun resolveSourceTrackIdByParent(
        trackId: Long,
        key: TagDbKey,
    ): Long? {
        if (key.tagSource == SourceTypeEntity.Tangle) {
            // A null from the ensurer falls through to the parent search below.
            tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)?.let { return it.id }
        }
        return sourceTrackDao.getByParentTrackId(trackId)
            .firstOrNull { it.sourceType == key.tagSource && it.sourceId == key.sourceId }?.id
    }

    /**
     * The item's own track id wins; the map, keyed by id at source, is used only when that is
     * null.
     */
    private fun Map<String, Long>.trackIdOf(item: SnapshotItem): Long? =
        item.trackId ?: this[item.idAtSource]

    // Earlier statuses per track, keyed by source track id; each one is handed out once by take().
    private class PreviousLiveStatuses(
        private val rowsByTrackId: Map<Long, MutableList<Pair<Long, CrossRefStatus>>>,
    ) {
        fun take(trackId: Long, sourceTrackId: Long): CrossRefStatus? {
            val s = rowsByTrackId[trackId] ?: return null
            val i = s.indexOfFirst { (id) -> id == sourceTrackId }
            // With no row for this source track, the first remaining row is handed out instead;
            // once the list is empty, index 0 is out of range and null comes back.
            return s.removeAtOrNull(if (i >= 0) i else 0)?.second
        }

        private fun <T> MutableList<T>.removeAtOrNull(index: Int): T? =
            if (index < size) removeAt(index) else null
    }
}

/** Default position gap inserted between consecutive items in a playlist. */
private const val DEFAULT_POSITION_GAP = 65_536

/** The smallest strictly positive between-entry gap ever assigned. */
private const val MINIMUM_POSITION_GAP = 1

/** Lower bound for the step between positions within a window. */
private const val WINDOW_MIN_STEP = 1024L

