package com.velnoro.p3.data.room

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PlaylistMove
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

@Suppress("ForbiddenComment")
class TangleRepositoryFacade(
    private val roomDatabase: RoomDatabase,
    private val tagDao: TagDao,
    private val linkDao: LinkDao,
    private val trackDao: TrackDao,
    private val identifierDao: IdentifierDao,
    private val identifierTagDao: IdentifierTagDao,
    private val trackIdentifierDao: TrackIdentifierDao,
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackArtistLinkDao: SourceTrackArtistLinkDao,
    private val sourceTrackGeneralTagLinkDao: SourceTrackGeneralTagLinkDao,
    private val sourceTrackAlbumLinkDao: SourceTrackAlbumLinkDao,
    private val sourceTrackTagOperations: SourceTrackTagOperations,
    private val tombstoneOperations: TombstoneOperations,
    private val collectionMutationRecorder: CollectionMutationRecorder,
    private val tombstoneDao: TombstoneDao,
    private val tagOperations: TagOperations,
) : TrackRepository,
    DuplicateMerger {
    /**
     * Thrown inside the write transaction to abort a batch of moves, so the moves already applied
     * in that batch are rolled back too. It never leaves this class: moveTracksInPlaylist turns it
     * into a Left.
     */
    private class PlaylistMoveRolledBack : RuntimeException()

    // ── Source-keyed track operations (delegated to PlaylistEntryOperations) ─────

    override suspend fun moveTrackInPlaylist(
        trackId: Long,
        trackIdAtSource: String,
        playlistTag: Tag,
        trackIdOccurrence: Int,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
    ): Either<Marker, Unit> {
        val skipCapture = collectionMutationRecorder.shouldSkipCapture()
        val playlistDbKey = playlistTag.toDbKey()
        val preMove =
            if (!skipCapture) {
                emptyList()
            } else {
                sourceTrackPlaylistPositionDao.getByPlaylist(
                    playlistDbKey.tagSource,
                    playlistDbKey.sourceId,
                    playlistDbKey.tagIdAtSource,
                )
            }

        val result =
            inWriteTransaction {
                playlistEntryOps.moveTrackInPlaylist(
                    trackId,
                    trackIdAtSource,
                    playlistTag,
                    trackIdOccurrence,
                    beforeTrackId,
                    beforeTrackIdAtSource,
                    beforeTrackIdOccurrence,
                )
            }
        if (skipCapture && result.isRight()) {
            collectionSyncCaptureOps.recordPlaylistPositionsChange(playlistTag, preMove)
        }
        return withLinkedPlaylistNormalization(
            result,
            playlistTag,
            false,
            true,
        )
    }

    override suspend fun moveTracksInPlaylist(
        playlistTag: Tag,
        moves: List<PlaylistMove>,
    ): Either<Marker, Unit> {
        // An empty batch succeeds at once, with no transaction and no playlist normalization.
        if (moves.isEmpty()) {
            return Unit.right()
        }
        val skipCapture = collectionMutationRecorder.shouldSkipCapture()
        val playlistDbKey = playlistTag.toDbKey()
        var preMove =
            run<List<SourceTrackPlaylistPositionEntity>> { emptyList() }
        val result =
            try {
                inWriteTransaction {
                    // The playlist rows are read again for every move, because earlier moves in
                    // the same transaction may already have changed them. A row matches only when
                    // the track id, the source id and the occurrence index all agree.
                    moves.forEach { move ->
                        val currentEntry =
                            sourceTrackPlaylistPositionDao
                                .getByPlaylist(
                                    playlistDbKey.tagSource,
                                    playlistDbKey.sourceId,
                                    playlistDbKey.tagIdAtSource,
                                ).firstOrNull { entry ->
                                    entry.trackId == move.trackId &&
                                        entry.trackIdAtSource == move.trackIdAtSource &&
                                        entry.occurrenceIndex == move.trackIdOccurrence
                                }
                                ?: throw PlaylistMoveRolledBack()
                        // The matched row must still be the entry the caller meant. If it was
                        // replaced or reordered since the caller read it, the whole batch is
                        // rejected instead of moving a different entry.
                        if (currentEntry.id != move.entryId) {
                            throw PlaylistMoveRolledBack()
                        }
                        if (skipCapture) {
                            preMove =
                                sourceTrackPlaylistPositionDao.getByPlaylist(
                                    playlistDbKey.tagSource,
                                    playlistDbKey.sourceId,
                                    playlistDbKey.tagIdAtSource,
                                )
                        }
                        val moveResult =
                            playlistEntryOps.moveTrackInPlaylist(
                                move.trackId,
                                move.trackIdAtSource,
                                playlistTag,
                                move.trackIdOccurrence,
                                move.beforeTrackId,
                                move.beforeTrackIdAtSource,
                                move.beforeTrackIdOccurrence,
                            )
                        // A failing move throws rather than returning, so the moves before it in
                        // this batch are undone as well. The Marker it returned is not passed on.
                        if (moveResult.isLeft()) {
                            throw PlaylistMoveRolledBack()
                        }
                    }
                    // Reached only after every move in the batch has been applied.
                    Unit.right()
                }
            } catch (_: PlaylistMoveRolledBack) {
                // A missing entry, a changed entry and a rejected move all give the same
                // Marker.instance. The caller cannot tell them apart.
                Marker.instance.left()
            }
        if (skipCapture && result.isRight()) {
            collectionSyncCaptureOps.recordPlaylistPositionsChange(playlistTag, preMove)
        }
        return withLinkedPlaylistNormalization(
            result,
            playlistTag,
            false,
            true,
        )
    }

}
