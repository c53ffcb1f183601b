package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant

@OptIn(kotlin.time.ExperimentalTime::class, kotlin.uuid.ExperimentalUuidApi::class)
class TrackTagOperations(
    private val trackPositionOps: TrackPositionOperations,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val notificationManager: NotificationManager,
) {
    /**
     * Returns Left(Marker) when the tag refuses additions or any step throws, and Right(Unit)
     * otherwise, including for an empty list.
     */
    suspend fun addTagToTracks(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
        inboundPlatformSync: Boolean = false,
        placeInPlaylist: Boolean = true,
    ): Either<Marker, Unit> {
        // Inbound platform syncs skip the capability check, so tracks can arrive on tags that
        // refuse local additions.
        if (!inboundPlatformSync && !tag.capabilities.canAddTracks) {
            Logger2.logger().warn("TrackTagOperations") {
                "Refusing unsupported bulk list addition: ${tag.platformListKind}:${tag.id}"
            }
            return Marker.left()
        }
        return try {
            // An empty list succeeds without persisting the tag or sending a change notification.
            if (tracks.isEmpty()) {
                Either.Right(Unit)
            } else {
                Logger2.logger().d("TrackTagOperations") {
                    "addTagToTracks: adding tag=${tag.name} to ${tracks.size} tracks"
                }

                // Stamp addedAt on Tangle add requests that have none yet
                val tracks = if (tag.source.source.type == SourceType.Tangle) {
                    // One timestamp is shared by the whole batch, and requests that already carry
                    // addedAt keep it.
                    val now = Clock.System.now()
                    tracks.map { req -> if (req.addedAt == null) req.copy(addedAt = now) else req }
                } else tracks

                // Ensure the tag is persisted before tagging tracks
                ensureTagPersisted(tag)

                // This runs after ensureTagPersisted, so the tag row exists before any lookup.
                val requestToSourceTrackIds = resolveSourceTrackIdsForAdds(tracks, tag)

                val applyPlaylistPlacement = tag.capabilities.hasOrder && placeInPlaylist
                // Pending-removal rows are read before tagSourceTracks runs. The filter is needed
                // because the DAO query only narrows by source.
                val pendingRemovalByTrackId = if (!applyPlaylistPlacement) {
                    mutableMapOf()
                } else {
                    val key = tag.toDbKey()
                    // Within each track, rows are ordered oldest deletedAt first, and rows with a
                    // null deletedAt go last.
                    sourceTrackPlaylistPositionDao
                        .getPendingRemovalRowsForSource(
                            key.tagSource,
                            key.sourceId,
                        )
                        .filter { it.tagIdAtSource == key.tagIdAtSource }
                        .sortedBy { it.deletedAt ?: Instant.DISTANT_FUTURE }
                        .groupBy { it.sourceTrackId }
                }

                // Add each track to the tag by inserting its source track ID
                tagSourceTracks(
                    requestToSourceTrackIds.map { it.second },
                    tag,
                    !tag.capabilities.hasOrder,
                    !inboundPlatformSync,
                )

                // Cascade to sibling tags
                if (tag.linkGroupId != null) {
                    // Duplicate requests for the same track cascade once each.
                    for (track in tracks) {
                        crossSourceAdditionOps.cascadeAddToSiblings(track.trackId, tag)
                    }
                }

                if (tag.capabilities.hasOrder) {
                    if (applyPlaylistPlacement) {
                        placeAddedTracks(
                            requestToSourceTrackIds,
                            tag,
                            pendingRemovalByTrackId,
                            beforeTrackId,
                            beforeTrackIdAtSource,
                            beforeTrackIdOccurrence,
                        )
                    }
                } else if (isTangleFilingInbox(tag)) {
                    // Tangle filing inbox: stamp addedAt, falling back to now
                    ensureUnorderedAddedAt(tag, requestToSourceTrackIds, fallbackToNow = true)
                } else if (tag.source.source !is Source.Tangle) {
                    // Unordered tags outside Tangle: stamp addedAt without falling back to now
                    ensureUnorderedAddedAt(tag, requestToSourceTrackIds, fallbackToNow = false)
                }

                // Notify tag change
                notifyListChanged(tag)

                Either.Right(Unit)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a Marker
            // failure.
            if (e is CancellationException) throw e
            Logger2.logger().errorWithThrowable("TrackTagOperations", e) { "Failed to add tag to tracks: ${e.message}" }
            Marker.left()
        }
    }

}
