package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.platform.features.isConfigured
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

/**
 * Moves playlist entries by rewriting their stored sort positions, then tells listeners that the
 * list changed.
 */
class PlaylistEntryOperations(
  private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
  private val sourceChangeNotifier: SourceChangeNotifier,
) {
  companion object {
    private const val TAG = "PlaylistEntryOperations"
    val logger = logging.forClass()
  }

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
      logger.w(TAG) {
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
            parentTrackIdAtSource = trackIdAtSource,
            parentTagSource = playlistKey.tagSource,
            parentTagSourceId = playlistKey.sourceId,
            parentTagAtSourceId = playlistKey.tagIdAtSource,
            occurrence = trackIdOccurrence,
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
                parentTrackIdAtSource = requireNotNull(beforeTrackIdAtSource),
                parentTagSource = playlistKey.tagSource,
                parentTagSourceId = playlistKey.sourceId,
                parentTagAtSourceId = playlistKey.tagIdAtSource,
                occurrence = beforeTrackIdOccurrence,
              )
              ?: throw IllegalArgumentException(
                "Anchor track not found in playlist: $beforeTrackId",
              )
          }
        }

      // Bounds of the free range the track moves into: (start, end)
      val (bounds, gapLookupDuration) =
        MoveInsertionBounds@ timedValue {
          // With no anchor, the lower bound is the entry just before the moving one, or 0 when
          // there is none.
          val anchor =
            anchorPosition?.position
              ?: sourceTrackPlaylistPositionDao
                .getPreviousByParentPlaylist(existingEntity.position, playlistKey)
                ?.position
              ?: 0
          val end = sourceTrackPlaylistPositionDao.getNextByParentPlaylist(anchor, playlistKey)

          if (end != null) {
            anchor to end
          } else {
            // With no entry after the anchor, the upper bound is derived from the anchor, not read
            // from the list.
            anchor to (anchor + MoveGap.existingOrGap(existingEntity.position, anchor))
          }
        }
      val (start, end) = bounds
      val gapSize = end - start

      val rebalanceNeeded = PlaylistPositioning.needsRebalanceForMove(gapSize, 1)

      val (_, writeDuration) =
        WriteMoveOrRebalance@ timedValue {
          // A rebalance writes several positions, so the transaction keeps them all-or-nothing.
          sourceTrackPlaylistPositionDao.withTransaction {
            if (rebalanceNeeded) {
              sourceTrackPlaylistPositionDao.rebalanceMove(
                playlistKey = playlistKey,
                movingEntity = existingEntity,
                beforeEntity = anchorPosition,
                beforeTrackIdOccurrence = beforeTrackIdOccurrence,
              )
            } else {
              // Integer midpoint of the gap, for example start 1000 and end 2000 give 1500.
              sourceTrackPlaylistPositionDao.updatePosition(
                existingEntity.idAtSource,
                start + gapSize / 2,
              )
            }
          }
        }

      val (_, notifyDuration) =
        NotifyMove@ timedValue {
          // Runs only after the transaction returns, but if it throws, the result is Left even
          // though the move was saved.
          sourceChangeNotifier.notifyListChange(
            sourceId = playlistKey.sourceId,
            tagAtSourceId = playlistKey.tagIdAtSource,
          )
        }

      if (isConfigured()) {
        logger.d(tag = TAG) {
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
      logger.e(TAG, e) { "Failed to move track in playlist: ${e.message}" }
      Either.Left(Marker.instance)
    }
  }
}
