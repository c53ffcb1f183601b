package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.EstimatedAddedAtOperations
import com.velnoro.p3.data.room.operations.TrackTagOperations
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Instant

@Singleton
class TangleRepositoryFacade @Inject constructor(
    database: Lazy<TangleDatabase>,
    private val trackTagOps: TrackTagOperations,
    private val estimatedAddedAtOps: EstimatedAddedAtOperations,
    private val collectionSyncCaptureOps: CollectionSyncCaptureOperations,
) : TrackRepository, DuplicateMerger {

    override suspend fun addTagToTracks(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
        inboundPlatformSync: Boolean,
    ): Either<Marker, Unit> {
        val result = inWriteTransaction {
            trackTagOps.addTagToTracks(
                tracks,
                tag,
                beforeTrackId,
                beforeTrackIdAtSource,
                beforeTrackIdOccurrence,
                inboundPlatformSync = inboundPlatformSync,
            )
        }
        // Capture runs only after the write transaction has returned Right, so a failed add
        // records no tag memberships.
        if (result is Either.Right) collectionSyncCaptureOps.recordTagMemberships(tracks.map { it.trackId }, tag)
        // Inbound platform sync gets its result back as is; only local edits go through
        // linked-playlist normalization.
        return if (inboundPlatformSync) result else withLinkedPlaylistNormalization(result, tag, normalizeFirst = true)
    }

    override suspend fun addSyncedTracksToPlaylist(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
    ): Either<Marker, Unit> {
        val result = inWriteTransaction {
            // Passes no before-track ids and occurrence 0; the boolean flags are positional, so
            // check their order against addTagToTracks.
            trackTagOps.addTagToTracks(tracks, tag, null, null, 0, true, false)
        }
        if (result is Either.Right) collectionSyncCaptureOps.recordTagMemberships(tracks.map { it.trackId }, tag)
        // Unlike addTagToTracks, linked-playlist normalization is never applied here.
        return result
    }

    override suspend fun getEstimatedAddedAts(source: Source): Map<String, Instant> =
        estimatedAddedAtOps.getEstimatedAddedAts(source)

    override suspend fun stampEstimatedAddedAts(source: Source, addedAtByIdAtSource: Map<String, Instant>) {
        val written = inWriteTransaction { estimatedAddedAtOps.stampEstimatedAddedAts(source, addedAtByIdAtSource) }
        // Records whatever the transaction reported as written, outside the transaction and
        // without a success check.
        collectionSyncCaptureOps.recordPlaylistPositionEntities(written)
    }

}
