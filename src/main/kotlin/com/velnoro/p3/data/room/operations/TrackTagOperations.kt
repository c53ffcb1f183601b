/*
 * Keeps track membership of tags and lists as cross-reference rows between source tracks and a tag
 * key, each carrying a status, plus playlist position rows for ordered tags. Additions check the
 * tag's capabilities, persist the tag, resolve parent tracks to source tracks, insert or
 * reactivate cross-references, cascade to sibling tags in the same link group, place the tracks in
 * the playlist and finally notify list listeners. Removals hard-delete cross-references still
 * pending addition and mark active or synced-unavailable ones as pending removal, together with
 * their position rows. Playlist positions are spaced integers that PlaylistPositioning plans as
 * appends, gapped inserts or a full rebalance.
 */
package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import com.velnoro.p3.data.room.entities.CrossRefStatus
import arrow.core.left
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import kotlin.time.Clock
import kotlin.time.Instant
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.CapturedTagFactory
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.SearchTagMatcher
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagUsageStatsEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.data.room.TagDbKey

/**
 * Operations for managing tag-track associations.
 */
@OptIn(kotlin.time.ExperimentalTime::class, kotlin.uuid.ExperimentalUuidApi::class)
class TrackTagOperations internal constructor(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val tagUsageStatsDao: TagUsageStatsDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
) {
    /**
     * Add or rescope a tag association for a track.
     * Ensures the tag is persisted, tags the resolved source tracks and,
     * for ordered tags, assigns playlist positions.
     */
    suspend fun addOrRescopeTag(
        trackId: Long,
        trackIdAtSource: String?,
        tag: Tag,
        beforeTrackId: Long? = null,
        beforeTrackIdAtSource: String? = null
    ): Either<Marker, Unit> {
        // The capability gate runs before any database work, so a refused addition writes nothing
        // and returns Left(FAILURE).
        if (!tag.capabilities.canAddTracks) {
            Logger2.instance().warn(TAG) {
                "Refusing unsupported list addition: ${tag.platformListKind}:${tag.id}"
            }
            return Either.Left(Marker.FAILURE)
        }

        // Any exception thrown after the gate is logged and turned into Left(FAILURE);
        // cancellation is rethrown at the check below so coroutine cancellation still propagates.
        return try {
            // Ensure the tag exists
            ensureTagPersisted(tag)

            // Find source tracks to tangle
            val sourceTrackIdsToTangle = resolveSourceTrackIds(trackId, tag, trackIdAtSource ?: "")
            
            // Each resolved source track is tagged on its own with the defaults: a reapplied
            // pending-removal reference gets its parent's positions restored, and usage is bumped
            // by one per source track.
            sourceTrackIdsToTangle.forEach { sourceTrackId ->
                // Tangle the tag to the source track(s)
                tagSourceTrack(sourceTrackId, tag)
            }
            
            // Cross-source sibling cascade: propagate the addition to linked sibling tags
            if (tag.linkGroupId != null) {
                // The sibling cascade runs only for tags in a link group, and it runs before
                // positions are assigned for this tag.
                crossSourceAdditionOps.cascadeAddToSiblings(trackId, tag)
            }

            // Handle playlist position if tag supports ordering
            if (tag.capabilities.hasOrder) {
                // Positions already stored for this playlist
                val key = tag.toDbKey()
                // Rows already stored for this playlist are read before anything new is
                // positioned, so that tracks already present can be left where they are.
                val existingPositions = sourceTrackPlaylistPositionDao.getByPlaylist(
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource
                )
                
                // The anchor is the parent's source track in the tag's own source that matches
                // beforeTrackIdAtSource, or any in that source when it is empty; a null
                // beforeTrackId gives a null anchor.
                val beforeSourceTrackId = resolveSingleSourceTrackId(beforeTrackId, tag, beforeTrackIdAtSource ?: "")
                
                // Only source tracks with no position row in this playlist are placed, so
                // re-adding a track that is already in the list does not move it.
                val positionsToAssign = sourceTrackIdsToTangle.filter { id -> existingPositions.none { it.sourceTrackId == id } }
                if (positionsToAssign.isNotEmpty()) {
                    // Occurrence 0 anchors on the first occurrence of the before-track, and no
                    // addedAt or item id maps are passed, so the new rows carry neither.
                    assignPlaylistPositions(positionsToAssign, tag, beforeSourceTrackId, 0)
                }
            }
            
            // The notification is sent only after every write above has succeeded.
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger2.instance().errorWithThrowable(TAG, e) { "Failed to add tag: ${e.message}" }
            Either.Left(Marker.FAILURE)
        }
    }

    
    /**
     * Constants shared by all operations in this class.
     */
    private companion object {
        const val TAG = "TrackTagOperations"
        /**
         * Default gap passed to PlaylistPositioning for append and rebalance plans.
         */
        private const val PLAYLIST_POS_STEP = 65_536
    }

/**
 * Manages tag-to-track associations.
 */

    /**
     * Resolves each instance id to a source track and tags it. For ordered tags, tracks not yet
     * positioned in the playlist get positions assigned. Returns Left when the tag cannot take
     * tracks or when any step fails.
     */
    suspend fun addOrRescopeTagBatch(
        trackId: Long,
        instanceIds: List<String>,
        tag: Tag
    ): Either<Marker, Unit> {
        // Same capability gate as the single add, but a refusal returns Marker.ERROR.
        val supported = tag.capabilities.canAddTracks
        if (!supported) {
            Logger2.instance().warn("TrackTagOperations") { "Refusing unsupported batch list addition: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(Marker.ERROR)
        }

        return try {
            ensureTagPersisted(tag)
            // Each instance id is resolved as a trackIdAtSource of the same parent and unresolved
            // ids are dropped; for a Tangle tag, an empty id or one equal to the track id gives
            // the Tangle source track. Several ids can land on the same source track through the
            // fallbacks in pickSourceTrackId.
            val trackIds = instanceIds.mapNotNull { resolveOrCreateSourceTrackId(trackId, tag, it) }
            // A source track hit twice is tagged twice: the second call finds the existing
            // reference and changes nothing, but still records another use.
            for (id in trackIds) tagSourceTrack(id, tag)
            if (tag.capabilities.hasOrder) {
                val dbKey = tag.toDbKey()
                val existingEntries = sourceTrackPlaylistPositionDao.getByPlaylist(dbKey.tagSource, dbKey.sourceId, dbKey.tagIdAtSource)
                val existingTrackIds = existingEntries.map { it.sourceTrackId }.toSet()
                // Unlike the single add, which checks the rows read at the start, this filter uses
                // a set of the ids already placed; duplicates left in newTrackIds are removed by
                // assignPlaylistPositions.
                val newTrackIds = trackIds.filter { it !in existingTrackIds }
                if (newTrackIds.isNotEmpty()) {
                    // A null anchor is passed, so where the rows go is left to
                    // PlaylistPositioning.findInsertIndex.
                    assignPlaylistPositions(newTrackIds, tag, null, 0)
                }
            }
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger2.instance().errorWithThrowable("TrackTagOperations", e) { "Failed to batch-add tag: ${e.message}" }
            Either.Left(Marker.ERROR)
        }
    }


    /**
     * Removes a list/tag from the source tracks resolved for the given track.
     *
     * Cross-refs still pending addition are hard-deleted; active or synced-unavailable
     * ones are marked as pending removal.
     */
    suspend fun removeTag(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String = "",
        inboundPlatformSync: Boolean = false,
    ): Either<Marker, Unit> {
        // When inboundPlatformSync is true the capability check is skipped and the removal goes
        // ahead.
        if (!inboundPlatformSync && !tag.capabilities.canRemoveTracks) {
            Logger2.get().warn(TAG) { "Refusing unsupported list removal: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(Marker.instance)
        }
        return try {
            val key = tag.toDbKey()

            // For Tangle tags resolution first ensures a Tangle source track exists. With an empty
            // trackIdAtSource every source track of the tag's source is affected, or every source
            // track of the parent if none matches.
            for (sourceTrackId in resolveSourceTrackIds(trackId, tag, trackIdAtSource)) {
                val existingRef = sourceTrackTagDao.getBySourceTrackId(sourceTrackId).find {
                    it.tagSource == key.tagSource &&
                        it.sourceId == key.sourceId &&
                        it.tagIdAtSource == key.tagIdAtSource
                }

                // PENDING_ADDITION references and their position rows are deleted outright. ACTIVE
                // and SYNCED_UNAVAILABLE ones are kept and marked PENDING_REMOVAL together with
                // all their position rows. Those already pending removal, or absent, are left
                // alone.
                when (existingRef?.status) {
                    CrossRefStatus.PENDING_ADDITION -> {
                        sourceTrackTagDao.delete(sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
                        sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                    }
                    CrossRefStatus.ACTIVE, CrossRefStatus.SYNCED_UNAVAILABLE -> {
                        sourceTrackTagDao.markAsPendingRemoval(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                        sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                    }
                    else -> Unit
                }
            }
            // Unlike the all-instance and bulk removals, this path does not cascade to sibling
            // tags.
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger2.get().errorWithThrowable(TAG, e) { "Failed to remove tag: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }

  /**
   * Removes the tag from every source track of the parent rather than only the resolved ones, and
   * cascades to siblings; inbound sync has no bypass here.
   */
  suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag): Either<Marker, Unit> {
    return if (!tag.capabilities.canRemoveTracks) {
      Logger2.shared().warn("TrackTagOperations") { "Refusing unsupported all-instance list removal: ${tag.platformListKind}:${tag.id}" }
      Either.Left(Marker)
    } else try {
      val trackTagRef = tag.toDbKey()
      // Every source track under the parent is visited, whatever its source.
      val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)

      for (sourceTrack in sourceTracks) {
        val tagRef = sourceTrackTagDao.getBySourceTrackId(sourceTrack.id)
          .firstOrNull {
            it.tagSource == trackTagRef.tagSource &&
              it.sourceId == trackTagRef.sourceId &&
              it.tagIdAtSource == trackTagRef.tagIdAtSource
          }

        // Pending additions are deleted outright; existing links are marked for removal.
        when (tagRef?.status) {
          // A reference never synced as an addition can simply disappear, so it is deleted along
          // with its position rows.
          CrossRefStatus.PENDING_ADDITION -> {
            sourceTrackTagDao.delete(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
            sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
          }
          // A synced reference stays in place as PENDING_REMOVAL, and all of its position rows for
          // this playlist are marked the same way.
          CrossRefStatus.ACTIVE, CrossRefStatus.SYNCED_UNAVAILABLE -> {
            sourceTrackTagDao.markAsPendingRemoval(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
            sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
          }
          CrossRefStatus.PENDING_REMOVAL, null -> Unit
        }
      }
      // The cascade runs after all local changes for this track are done.
      if (tag.linkGroupId != null) {
        crossSourceAdditionOps.cascadeRemovalToSiblings(trackId, tag)
      }
      notifyListChanged(tag)
      Either.Right(Unit)
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      Logger2.shared().errorWithThrowable("TrackTagOperations", e) { "Failed to remove all instances of tag: ${e.message}" }
      Either.Left(Marker)
    }
  }

    /**
     * Bulk add with an explicit anchor occurrence. placeInPlaylist=false keeps the tag reference
     * but skips position writes. inboundPlatformSync skips the capability gate and the usage
     * count.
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
        // The gate is skipped for inbound sync, as in removeTag.
        if (!inboundPlatformSync && !tag.capabilities.canAddTracks) {
            Logger2.logger().warn("TrackTagOperations") {
                "Refusing unsupported bulk list addition: ${tag.platformListKind}:${tag.id}"
            }
            return Marker.left()
        }
        return try {
            // An empty request list returns Right at once, without persisting the tag or sending a
            // notification.
            if (tracks.isEmpty()) {
                Either.Right(Unit)
            } else {
                Logger2.logger().d("TrackTagOperations") {
                    "addTagToTracks: adding tag=${tag.name} to ${tracks.size} tracks"
                }

                // Stamp addedAt on Tangle add requests that have none yet
                val tracks = if (tag.source.source.type == SourceType.Tangle) {
                    // One instant is taken for the whole call, so every Tangle request that lacked
                    // addedAt gets the same timestamp.
                    val now = Clock.System.now()
                    tracks.map { req -> if (req.addedAt == null) req.copy(addedAt = now) else req }
                } else tracks

                // Ensure the tag is persisted before tagging tracks
                ensureTagPersisted(tag)

                // Tangle requests are resolved one by one, possibly creating their Tangle source
                // track. Other tags are resolved in batches. Requests that resolve to nothing are
                // dropped, and the rest keep their order.
                val requestToSourceTrackIds = resolveSourceTrackIdsForAdds(tracks, tag)

                // Placement applies only to ordered tags when the caller asked for it.
                val applyPlaylistPlacement = tag.capabilities.hasOrder && placeInPlaylist
                // The pending-removal rows of this playlist are read before tagging, grouped by
                // source track and sorted by position within each group. placeAddedTracks then
                // consumes the earliest one per add to carry over its added-at time and item id.
                val pendingRemovalByTrackId = if (!applyPlaylistPlacement) {
                    mutableMapOf()
                } else {
                    val key = tag.toDbKey()
                    // Within each track, rows keep their playlist order (the table stores no
                    // deletion time).
                    sourceTrackPlaylistPositionDao
                        .getPendingRemovalRowsForSource(
                            key.tagSource,
                            key.sourceId,
                        )
                        .filter { it.tagIdAtSource == key.tagIdAtSource }
                        .sortedBy { it.position }
                        .groupByTo(mutableMapOf()) { it.sourceTrackId }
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
                    // The cascade runs once per request, including duplicate track ids and
                    // requests that resolved to no source track.
                    for (track in tracks) {
                        crossSourceAdditionOps.cascadeAddToSiblings(track.trackId, tag)
                    }
                }

                // Ordered tags place rows only when placement is on. The reactivation above passed
                // restorePlaylistPositions=false for them, so old rows are not restored wholesale.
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

                // Unordered Tangle tags that are not filing inboxes get no added-at rows at all.
                Either.Right(Unit)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown; every other failure is logged and reported as
            // Marker.left().
            if (e is CancellationException) throw e
            Logger2.logger().errorWithThrowable("TrackTagOperations", e) { "Failed to add tag to tracks: ${e.message}" }
            Marker.left()
        }
    }

    /**
     * Places the added source tracks in an ordered playlist, reusing one pending-removal row per
     * add for its metadata.
     */
    private suspend fun placeAddedTracks(
        requestToSourceTrackIds: List<Pair<TrackAddToTagRequest, Long>>,
        tag: Tag,
        pendingRemovals: Map<Long, MutableList<SourceTrackPlaylistPositionEntity>>,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int
    ) {
        // The anchor is looked up only among the before-track's source tracks in the tag's own
        // source.
        val beforeSourceTrackId =
            resolveSingleSourceTrackId(beforeTrackId, tag, beforeTrackIdAtSource.orEmpty())
        val key = tag.toDbKey()

        // Consume one pending removal per added track so its added-at and item id can be carried over.
        val removedBySourceTrackId = requestToSourceTrackIds.associate { (_, sourceTrackId) ->
            val removed = pendingRemovals[sourceTrackId]?.removeFirstOrNull()
            // The consumed pending row is deleted by its exact position before positions are
            // assigned, so it is not part of the existing rows the new ones are placed among.
            if (removed != null) {
                sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                    sourceTrackId,
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    removed.position
                )
            }
            sourceTrackId to removed
        }

        // Duplicates and request order are kept, since assignPlaylistPositions is called with
        // duplicates allowed.
        val requestTrackIds = requestToSourceTrackIds.map { it.second }
        // A request's own addedAt wins, and the consumed pending row's addedAt fills in only when
        // the request has none. Example: request addedAt null with a pending row carrying time T
        // gives T.
        val addedAtByTrackId = requestToSourceTrackIds.associate { (request, sourceTrackId) ->
            sourceTrackId to (request.addedAt ?: removedBySourceTrackId[sourceTrackId]?.addedAt)
        }
        // Same precedence for the platform item id: the request's value first, then the consumed
        // pending row's.
        val playlistItemIdsByTrackId = requestToSourceTrackIds.associate { (request, sourceTrackId) ->
            sourceTrackId to (request.playlistItemIdAtSource
                ?: removedBySourceTrackId[sourceTrackId]?.playlistItemIdAtSource)
        }
        // The final true skips de-duplication against existing rows, so a track already in the
        // playlist gets another entry for each add.
        assignPlaylistPositions(
            requestTrackIds,
            tag,
            beforeSourceTrackId,
            beforeTrackIdOccurrence,
            addedAtByTrackId,
            playlistItemIdsByTrackId,
            true
        )
    }

    /**
     * Records [savedAt] as the added-at time of [trackId] in [tag], creating the tag and source track
     * rows if needed. Returns [Marker] on failure.
     */
    suspend fun stampLocalSavedAt(
        trackId: Long, tag: Tag, savedAt: Instant
    ): Either<Marker, Unit> {
        // Persists the tag and resolves the track's source track with an empty instance id, which
        // for a Tangle tag is its Tangle source track. savedAt is then written as the added-at
        // time.
        return try {
            ensureTagPersisted(tag)
            // If no source track can be resolved or created, the result is Left(Marker) and
            // nothing more is written.
            val sourceTrackId = resolveOrCreateSourceTrackId(trackId, tag, "")
                ?: return Either.Left(Marker)
            // The request carries savedAt as addedAt, so the now-fallback below is never used on
            // this path.
            val requests = listOf(TrackAddToTagRequest(trackId, null, savedAt) to sourceTrackId)
            // An added-at time already stored on a live position row is not overwritten; savedAt
            // is written only when that row lacks one or no live row exists.
            ensureUnorderedAddedAt(tag, requests, fallbackToNow = true)
            Either.Right(Unit)

        } catch (e: Exception) {
            // Cancellation is rethrown; other errors are logged and mapped to Left(Marker).
            if (e is CancellationException) {
                throw e
            }
            Logger2.instance().errorWithThrowable("TrackTagOperations", e) { "Failed to stamp local saved-at: ${e.message}" }
            Either.Left(Marker)
        }
    }

/** Operations on the tag cross-references of tracks. */

    /**
     * Remove a tag from multiple tracks in a single batch operation, cascades the removal to
     * linked siblings and notifies that the list changed.
     *
     * Sync status of each source track's cross-reference:
     * - ACTIVE/SYNCED_UNAVAILABLE → marked as PENDING_REMOVAL
     * - PENDING_ADDITION → deleted immediately
     * - PENDING_REMOVAL or no cross-reference → left as is
     *
     * @param trackIds Parent track IDs whose source tracks are looked up via parentTrackId
     * @param tag The source tag or list to remove from
     * @return Right(Unit) on success, Left(Marker.instance) on failure or when the tag does not
     *   support removing tracks
     */
    suspend fun removeTagFromTracks(
        trackIds: List<Long>,
        tag: Tag,
    ): Either<Marker, Unit> {
        // Check resource capability before bulk deletion
        if (!tag.capabilities.canRemoveTracks) {
            // A refusal is logged and returned before any lookup or write.
            Logger2.get().warn("TrackTagOperations") {
                "Refusing unsupported bulk list removal: ${tag.platformListKind}:${tag.id}"
            }
            return Either.Left(Marker.instance)
        }
        try {
            // An empty list returns Right without a notification.
            if (trackIds.isEmpty()) return Either.Right(Unit)

            val tagKey = tag.toDbKey()

            // Each parent's source tracks are fetched and checked one at a time, one
            // cross-reference query per source track.
            for (trackId in trackIds) {
                val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
                for (sourceTrack in sourceTracks) {
                    val entityId = sourceTrack.id
                    val xref =
                        sourceTrackTagDao.getBySourceTrackId(entityId).find { x ->
                            x.tagSource == tagKey.tagSource &&
                                x.sourceId == tagKey.sourceId &&
                                x.tagIdAtSource == tagKey.tagIdAtSource
                        }
                    when (xref?.status) {
                        // A reference pending addition is dropped along with this source track's
                        // position rows in the playlist.
                        CrossRefStatus.PENDING_ADDITION -> {
                            sourceTrackTagDao.delete(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                            sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                        }
                        // Synced references are kept and flagged PENDING_REMOVAL, together with
                        // every position row of this source track in the playlist.
                        CrossRefStatus.ACTIVE,
                        CrossRefStatus.SYNCED_UNAVAILABLE,
                        -> {
                            sourceTrackTagDao.markAsPendingRemoval(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                            sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                        }
                        CrossRefStatus.PENDING_REMOVAL,
                        null,
                        -> {}
                    }
                }
            }

            // Cascade removal to linked siblings
            if (tag.linkGroupId != null) {
                // The cascade happens only after all local removals across every track have been
                // applied.
                for (trackId in trackIds) {
                    crossSourceAdditionOps.cascadeRemovalToSiblings(trackId, tag)
                }
            }

            // A single notification covers the whole batch.
            notifyListChanged(tag)

            return Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger2.get().errorWithThrowable("TrackTagOperations", e) {
                "Failed to remove tag from tracks: ${e.message}"
            }
            return Either.Left(Marker.instance)
        }
    }

    /**
     * Listeners are told which source, and which tag within it, changed.
     */
    private suspend fun notifyListChanged(tag: Tag) {
        sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
    }

    /**
     * Called before any cross-reference is written. After insertTag, the two updates write the
     * current parent folder and ordering flag onto the row keyed by the tag's db key, whatever
     * insertTag did with an existing row. The tag's metadata entries are then inserted on every
     * call.
     */
    suspend fun ensureTagPersisted(tag: Tag) {
        tagDao.insertTag(tag.toEntity())
        val key = tag.toDbKey()
        tagDao.updateParentFolderId(
            key.tagSource, key.sourceId, key.tagIdAtSource, tag.parentFolderIdAtSource,
        )
        tagDao.updateHasOrder(
            key.tagSource, key.sourceId, key.tagIdAtSource, tag.capabilities.hasOrder,
        )
        for (metadata in tag.source.metadata.toEntity(MetadataEntityType.Tag, tag.source.id, tag.source.source)) {
            metadataDao.insert(metadata)
        }
    }

    /**
     * Tags one source track and by default records one use, even when the reference already exists
     * and nothing else changes.
     */
    suspend fun tagSourceTrack(
        sourceTrackId: Long,
        tag: Tag,
        restorePlaylistPositions: Boolean = true,
        recordUsage: Boolean = true,
    ) {
        val key = tag.toDbKey()
        val existing = sourceTrackTagDao.getBySourceTrackId(
            sourceTrackId,
        ).firstOrNull {
            it.tagSource == key.tagSource &&
                it.sourceId == key.sourceId &&
                it.tagIdAtSource == key.tagIdAtSource
        }
        // An existing ACTIVE, PENDING_ADDITION or SYNCED_UNAVAILABLE reference is left unchanged;
        // only PENDING_REMOVAL is flipped back to ACTIVE.
        if (existing != null) {
            if (existing.status == CrossRefStatus.PENDING_REMOVAL) {
                sourceTrackTagDao.updateStatus(
                    sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource,
                    CrossRefStatus.ACTIVE,
                )
                if (restorePlaylistPositions) {
                    // Restoration covers every source track under the same parent, not just this
                    // one. If the source track row is gone the method returns here and records no
                    // usage.
                    val track = sourceTrackDao.getById(sourceTrackId) ?: return
                    sourceTrackPlaylistPositionDao.restoreAllForParentTrack(
                        track.parentTrackId, key.tagSource, key.sourceId, key.tagIdAtSource,
                    )
                }
            }
        } else {
            // A non-Tangle tag put on a known track from another source starts as
            // PENDING_ADDITION; every other assignment is immediately ACTIVE.
            val track = sourceTrackDao.getById(sourceTrackId)
            // Example: a tag from source type X with sourceId 2 on a track from X with sourceId 3
            // differs by sourceId, so it starts as PENDING_ADDITION. Tangle tags and unknown
            // tracks always start ACTIVE.
            val isCrossSource = key.tagSource != SourceType.Tangle.toEntity() &&
                track != null &&
                (track.sourceType != key.tagSource || track.sourceId != key.sourceId)
            val initialStatus = if (isCrossSource) CrossRefStatus.PENDING_ADDITION
            else CrossRefStatus.ACTIVE
            sourceTrackTagDao.insert(
                SourceTrackTagEntity(
                    sourceTrackId,
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    initialStatus,
                ),
            )
        }
        // Usage is counted whether the reference was inserted, reactivated or already present.
        if (recordUsage) {
            recordTagUsage(key.tagSource, key.sourceId, key.tagIdAtSource, uses = 1)
        }
    }

  /**
   * Tags a list of source tracks by bulk-inserting their track-tag cross references, in chunks of
   * 500 distinct ids.
   *
   * For each new source track the status is computed and inserted with it directly:
   * PENDING_ADDITION when the tag does not come from Tangle and the track belongs to another
   * source, ACTIVE otherwise. Source tracks already carrying the tag and not pending removal are
   * skipped; a reapplied PENDING_REMOVAL cross reference is flipped back to ACTIVE and, when
   * [restorePlaylistPositions] is set, the playlist positions of its parent track are restored.
   * If [recordUsage] is set, the tag's usage is then bumped once, by [sourceTrackIds].size.
   */
  private suspend fun tagSourceTracks(
    sourceTrackIds: List<Long>,
    tag: Tag,
    restorePlaylistPositions: Boolean = true,
    recordUsage: Boolean = false,
  ) {
    // An empty list returns before anything is read, so no usage is recorded either.
    if (sourceTrackIds.isEmpty()) return
    val key = tag.toDbKey()
    // Ids are de-duplicated and then processed in chunks of at most 500, which keeps each IN-list
    // query bounded.
    sourceTrackIds.distinct().chunked(500).forEach { ids ->
      val existing = sourceTrackTagDao.getBySourceTrackIds(ids)
          .filter {
            it.tagSource == key.tagSource && it.sourceId == key.sourceId &&
                it.tagIdAtSource == key.tagIdAtSource
          }
          .associateBy { it.sourceTrackId }
      // Only PENDING_REMOVAL references are reactivated; ids whose reference has any other status
      // are skipped entirely.
      val restoreIds = ids.filter {
        existing[it]?.status == CrossRefStatus.PENDING_REMOVAL
      }
      // Ids with no reference for this tag are inserted.
      val newIds = ids.filter { it !in existing }
      // One batch lookup of the tracks being added or restored.
      val tracks = sourceTrackDao.getByIds(newIds + restoreIds).associateBy { it.id }
      // The status rule matches tagSourceTrack's: cross-source non-Tangle references start
      // PENDING_ADDITION, and anything else, including ids whose track row is missing, starts
      // ACTIVE.
      if (newIds.isNotEmpty()) {
        val rows = newIds.map { id ->
          val track = tracks[id]
          val status = if (
            key.tagSource != SourceType.Tangle.toEntity()
            && track != null
            && (track.sourceType != key.tagSource || track.sourceId != key.sourceId)
          ) CrossRefStatus.PENDING_ADDITION else CrossRefStatus.ACTIVE
          SourceTrackTagEntity(id, key.tagSource, key.sourceId, key.tagIdAtSource, status)
        }
        sourceTrackTagDao.insertAll(rows)
      }
      restoreIds.forEach { id ->
        sourceTrackTagDao.updateStatus(
            id, key.tagSource, key.sourceId, key.tagIdAtSource, CrossRefStatus.ACTIVE)
        val dest = tracks[id]
        // Positions are restored only when asked and the source track row was found.
        if (restorePlaylistPositions && dest?.parentTrackId != null) {
          sourceTrackPlaylistPositionDao.restoreAllForParentTrack(
              dest.parentTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
        }
      }
    }
    // The usage bump uses the raw input size, duplicates and skipped ids included. Example: [5, 5,
    // 9] adds 3 uses although only two ids were considered.
    if (recordUsage) {
      recordTagUsage(key.tagSource, key.sourceId, key.tagIdAtSource, sourceTrackIds.size)
    }
  }

    /**
     * Record tag usage for stats.
     */
    private suspend fun recordTagUsage(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        uses: Int = 1
    ) {
        // Read-modify-write: an existing row has uses added to its count and lastUsedAt set to
        // now, while a first use creates the row with useCount equal to uses.
        val existing = tagUsageStatsDao.getStats(tagSource, sourceId, tagIdAtSource)
        val now = Clock.System.now().toEpochMilliseconds()

        if (existing != null) {
            tagUsageStatsDao.upsert(
                existing.copy(
                    useCount = existing.useCount + uses,
                    lastUsedAt = now
                )
            )
        } else {
            tagUsageStatsDao.upsert(
                TagUsageStatsEntity(
                    tagSource = tagSource,
                    sourceId = sourceId,
                    tagIdAtSource = tagIdAtSource,
                    useCount = uses,
                    lastUsedAt = now
                )
            )
        }
    }

    /**
     * Ensure addedAt is set for unordered track-tag additions when provided,
     * or set to now when fallbackToNow is true.
     */
    private suspend fun ensureUnorderedAddedAt(
        tag: Tag,
        requestToSourceTrackIds: List<Pair<TrackAddToTagRequest, Long>>,
        fallbackToNow: Boolean
    ) {
        // Writes an added-at time for each resolved request onto its first live position row in
        // this tag, inserting a row when none exists.
        val tagRefDb = tag.toDbKey()
        val sourceId = tagRefDb.sourceId
        val tagIdAtSource = tagRefDb.tagIdAtSource

        requestToSourceTrackIds.forEach { (request, sourceTrackId) ->
            val timestamp: Instant = request.addedAt ?: if (fallbackToNow) Clock.System.now() else return@forEach
            val existingPositions = sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrackId)
            // Rows pending removal are ignored, so a track whose only row is pending removal gets
            // a new row inserted.
            val existing = existingPositions.firstOrNull {
                it.tagSource == tagRefDb.tagSource &&
                    it.sourceId == sourceId &&
                    it.tagIdAtSource == tagIdAtSource &&
                    it.status != CrossRefStatus.PENDING_REMOVAL
            }
            // A live row that already has addedAt is never changed, which makes repeated calls
            // leave the first recorded time in place.
            if (existing?.addedAt == null) {
                if (existing != null) {
                    // The time is written to occurrence 0 of this source track in the playlist.
                    sourceTrackPlaylistPositionDao.updateAddedAtByOccurrence(
                        sourceTrackId = sourceTrackId,
                        tagSource = tagRefDb.tagSource,
                        sourceId = sourceId,
                        tagIdAtSource = tagIdAtSource,
                        addedAt = timestamp,
                        occurrenceIndex = 0
                    )
                } else {
                    // Every row inserted here gets position 0 and the request's platform item id.
                    sourceTrackPlaylistPositionDao.insert(
                        SourceTrackPlaylistPositionEntity(
                            sourceTrackId = sourceTrackId,
                            tagSource = tagRefDb.tagSource,
                            sourceId = sourceId,
                            tagIdAtSource = tagIdAtSource,
                            position = 0,
                            addedAt = timestamp,
                            playlistItemIdAtSource = request.playlistItemIdAtSource
                        )
                    )
                }
            }
        }
    }

    /**
     * Whether the tag is a filing inbox: a search, captured or local tag.
     */
    private fun isTangleFilingInbox(tag: Tag): Boolean {
        // The tag's source type, source id and tag id are checked against the search, captured and
        // local tag rules; any one match makes it a filing inbox.
        val type: SourceType = tag.source.source.type
        val id = tag.source.source.id
        val tagId = tag.source.id
        return SearchTagMatcher.isSearchTag(type, id, tagId) ||
            CapturedTagFactory.isCapturedTag(type, id, tagId) ||
            LocalTagFactory.isLocalTag(type, id, tagId)
    }

/**
 * Composite operations for track-tag mappings, including playlist position management.
 */

    private suspend fun assignPlaylistPositions(
        sourceTrackIds: List<Long>,
        tag: Tag,
        beforeSourceTrackId: Long?,
        beforeSourceTrackIdOccurrence: Int,
        addedAts: Map<Long, Instant?> = emptyMap(),
        playlistItemIds: Map<Long, String?> = emptyMap(),
        allowDuplicatePositions: Boolean = false,
    ) {
        // Rows are sorted by ascending position so the insert index and neighbour positions below
        // refer to playlist order.
        val key = tag.toDbKey()
        val existing = sourceTrackPlaylistPositionDao
            .getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
            .sortedBy { it.position }

        val existingIds = existing.map(SourceTrackPlaylistPositionEntity::sourceTrackId).toSet()
        // With duplicates allowed every requested id gets a row. Otherwise ids are de-duplicated
        // and those already in the playlist are dropped.
        val idsToInsert = if (allowDuplicatePositions) {
            sourceTrackIds
        } else {
            sourceTrackIds.distinct().filter { it !in existingIds }
        }
        // Nothing to place, so nothing is written.
        if (idsToInsert.isEmpty()) return

        // The index in the sorted rows before which the new rows go; a value equal to
        // existing.size means after the last row.
        val insertIndex = PlaylistPositioning.findInsertIndex(
            items = existing,
            beforeSourceTrackId = beforeSourceTrackId,
            beforeSourceTrackIdOccurrence = beforeSourceTrackIdOccurrence,
        )

        // The rows are built once and handed to whichever plan is chosen below.
        val newRows = idsToInsert.map { trackId ->
            SourceTrackPlaylistPositionEntity(
                sourceTrackId = trackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource,
                position = 0,
                addedAt = addedAts[trackId],
                playlistItemIdAtSource = playlistItemIds[trackId],
            )
        }

        // For an empty playlist lastPos is 0 and insertIndex equals existing.size, so the append
        // checks below apply.
        val lastPos = existing.lastOrNull()?.position ?: 0
        // Appending would run past the position range: rebalance the whole playlist.
        if (
            insertIndex == existing.size &&
            PlaylistPositioning.overflowsAfter(lastPos, PLAYLIST_POS_STEP, newRows.size)
        ) {
            // The new rows are appended to the whole list and the rebalance plan rewrites
            // positions with the standard gap. Updates identify each row by its source track,
            // playlist and old position.
            val merged = existing + newRows
            PlaylistPositioning.planRebalance(merged, PLAYLIST_POS_STEP).forEach { write ->
                when (write) {
                    is PlaylistPositioning.PlannedWrite.Insert ->
                        sourceTrackPlaylistPositionDao.insert(write.row)
                    is PlaylistPositioning.PlannedWrite.UpdatePosition ->
                        sourceTrackPlaylistPositionDao.updatePosition(
                            sourceTrackId = write.sourceTrackId,
                            tagSource = write.tagSource,
                            sourceId = write.sourceId,
                            tagIdAtSource = write.tagIdAtSource,
                            oldPosition = write.fromPosition,
                            newPosition = write.toPosition,
                        )
                }
            }
            return
        }
        // Appending with room to spare inserts only the new rows after lastPos and touches no
        // existing row.
        if (insertIndex == existing.size) {
            val plan = PlaylistPositioning.planAppendInserts(
                lastPosition = lastPos,
                defaultPositionGap = PLAYLIST_POS_STEP,
                newItems = newRows,
            )
            plan.forEach { sourceTrackPlaylistPositionDao.insert(it.row) }
            return
        }

        // Inserting at the front uses 0 as the lower bound; the upper bound is the row currently
        // at insertIndex.
        val prevPosition = if (insertIndex > 0) existing[insertIndex - 1].position else 0
        val nextPosition = existing[insertIndex].position

        // The count of new rows and a minimum gap of 1 decide whether they fit between the two
        // neighbours. If not, the new rows are spliced in at insertIndex and the whole playlist is
        // rebalanced.
        if (PlaylistPositioning.needsRebalanceForInsert(prevPosition, nextPosition, newRows.size, 1)) {
            val merged = existing.toMutableList().apply { addAll(insertIndex, newRows) }
            PlaylistPositioning.planRebalance(merged, PLAYLIST_POS_STEP).forEach { write ->
                when (write) {
                    is PlaylistPositioning.PlannedWrite.Insert ->
                        sourceTrackPlaylistPositionDao.insert(write.row)
                    is PlaylistPositioning.PlannedWrite.UpdatePosition ->
                        sourceTrackPlaylistPositionDao.updatePosition(
                            sourceTrackId = write.sourceTrackId,
                            tagSource = write.tagSource,
                            sourceId = write.sourceId,
                            tagIdAtSource = write.tagIdAtSource,
                            oldPosition = write.fromPosition,
                            newPosition = write.toPosition,
                        )
                }
            }
            return
        }

        // When they fit, only the new rows are written, with positions between prevPosition and
        // nextPosition.
        val plan = PlaylistPositioning.planGappedInserts(prevPosition, nextPosition, newRows)
        plan.forEach { sourceTrackPlaylistPositionDao.insert(it.row) }
    }

    /**
     * Builds snapshot items for the tag's current members, leaving out references pending removal.
     */
    suspend fun getTagInstancesForTag(tag: Tag): List<SnapshotItem> {
        val key = tag.toDbKey()
        val instances = sourceTrackTagDao.getByTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            .filter { it.status in listOf(CrossRefStatus.ACTIVE, CrossRefStatus.PENDING_ADDITION, CrossRefStatus.SYNCED_UNAVAILABLE) }

        val items = instances.mapNotNull { instance ->
            val sourceTrack = sourceTrackDao.getById(instance.sourceTrackId) ?: return@mapNotNull null
            // Rows of the Rekordbox companion types and ITunesFile yield no item, as do references
            // whose source track row is missing.
            if (sourceTrack.sourceType in setOf(SourceTypeEntity.RekordboxFile, SourceTypeEntity.RekordboxSoundcloud, SourceTypeEntity.RekordboxTidal, SourceTypeEntity.RekordboxBeatport, SourceTypeEntity.RekordboxBeatsource, SourceTypeEntity.ITunesFile)) return@mapNotNull null
            // Use the native idAtSource when the source track belongs to the tag's own source.
            if (sourceTrack.sourceType == key.tagSource && sourceTrack.sourceId == key.sourceId && sourceTrack.idAtSource.isNotEmpty()) {
                // A member from the tag's own source with a non-empty native id carries that id;
                // all others get an empty idAtSource.
                SnapshotItem(sourceTrack.idAtSource, Int.MAX_VALUE, trackId = sourceTrack.parentTrackId, sourceTrackId = sourceTrack.id)
            } else {
                SnapshotItem("", Int.MAX_VALUE, trackId = sourceTrack.parentTrackId, sourceTrackId = sourceTrack.id)
            }
        }

        // Dedup: drop empty-idAtSource items whose trackId already has an item
        // with a native idAtSource.
        val hasTangleEntry = items.filter { it.idAtSource.isNotEmpty() }.mapNotNull { it.trackId }.toSet()
        // Example: parent 4 with a native item "abc" and an empty item keeps only "abc". A parent
        // with only empty items keeps all of them, and items with a null trackId are always kept.
        return items.filter { it.idAtSource.isNotEmpty() || it.trackId !in hasTangleEntry }
    }

    /**
     * Resolves the source tracks of a parent to act on; the result can be empty only if every
     * fallback fails.
     */
    private suspend fun resolveSourceTrackIds(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
    ): List<Long> {
        val key = tag.toDbKey()
        // For Tangle tags the Tangle source track is ensured first, so it is among the rows
        // fetched next.
        if (key.tagSource == SourceTypeEntity.Tangle) tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
        val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)

        // With an instance id, a match in the tag's own source wins, then any source track with
        // that idAtSource. Only then does it fall back to resolveOrCreateSourceTrackId.
        return if (trackIdAtSource.isNotEmpty()) {
            // Prefer a match on the tag's own source, then any match on idAtSource.
            val st = sourceTracks.firstOrNull {
                it.sourceType == key.tagSource && it.sourceId == key.sourceId && it.idAtSource == trackIdAtSource
            } ?: sourceTracks.firstOrNull { it.idAtSource == trackIdAtSource }
            if (st != null) listOf(st.id)
            else listOfNotNull(resolveOrCreateSourceTrackId(trackId, tag, trackIdAtSource))
        } else {
            // Empty trackIdAtSource: use all SourceTracks from the tag's source,
            // or all of them if none match.
            val relevant = sourceTracks.filter { it.sourceType == key.tagSource && it.sourceId == key.sourceId }
            // Example: a parent with rows in sources A and B and a tag from C gives both rows.
            // Only when the parent has no rows at all does it fall back to
            // resolveOrCreateSourceTrackId.
            relevant.ifEmpty { sourceTracks }.map { it.id }
                .ifEmpty { listOfNotNull(resolveOrCreateSourceTrackId(trackId, tag, trackIdAtSource)) }
        }
    }

    /**
     * Returns null for a null trackId or when no source track of the parent belongs to the tag's
     * source; an empty trackIdAtSource matches any row in that source.
     */
    private suspend fun resolveSingleSourceTrackId(
        trackId: Long?,
        tag: Tag,
        trackIdAtSource: String,
    ): Long? {
        if (trackId == null) return null
        val key = tag.toDbKey()
        return sourceTrackDao.getByParentTrackId(trackId)
            .firstOrNull {
                it.sourceType == key.tagSource && it.sourceId == key.sourceId &&
                    (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
            }
            ?.id
    }

    /**
     * Resolve source track id for (trackId, tag, trackIdAtSource). For Tangle tags: ensures the Tangle source track
     * for trackId and returns its id if trackIdAtSource is empty or equals trackId. Otherwise, and for all other tags,
     * returns the best matching existing source track id of the parent track.
     */
    private suspend fun resolveOrCreateSourceTrackId(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
    ): Long? {
        val key = tag.toDbKey()
        // For Tangle tags the Tangle source track is always ensured. Example: trackId 42 with
        // trackIdAtSource "" or "42" returns it, while any other id falls through to the match
        // below.
        if (key.tagSource == SourceTypeEntity.Tangle) {
            val tangleSt = tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
            if (trackIdAtSource.isEmpty() || trackIdAtSource == trackId.toString()) {
                return tangleSt?.id
            }
        }
        val existingSourceTracks = sourceTrackDao.getByParentTrackId(trackId)
        // A null result means the parent has no source tracks at all, since pickSourceTrackId
        // otherwise returns its first candidate.
        return pickSourceTrackId(existingSourceTracks, key, trackIdAtSource)
    }

    /**
     * Resolve source track ids for a list of (trackId, trackIdAtSource) requests in bulk for non-Tangle tags.
     * Tangle tags are resolved one-by-one.
     */
    private suspend fun resolveSourceTrackIdsForAdds(
        requests: List<TrackAddToTagRequest>,
        tag: Tag,
    ): List<Pair<TrackAddToTagRequest, Long>> {
        val key = tag.toDbKey()
        return when (key.tagSource) {
            // Tangle requests go one by one because each may need its Tangle source track created.
            SourceTypeEntity.Tangle -> {
                requests.mapNotNull { add ->
                    val sourceTrackId = resolveOrCreateSourceTrackId(
                        trackId = add.trackId,
                        tag = tag,
                        trackIdAtSource = add.trackIdAtSource.orEmpty(),
                    )
                    sourceTrackId?.let { add to it }
                }
            }
            else -> {
                // Distinct parent ids are fetched in chunks of 500 and grouped by parent. groupBy
                // keeps each parent's rows in fetch order, so the sort only orders the map's keys.
                val parentTrackIds = requests.map { it.trackId }.distinct()
                val byParent = parentTrackIds
                    .chunked(500)
                    .flatMap { chunk ->
                        sourceTrackDao.getByParentTrackIds(chunk)
                    }
                    .sortedBy { it.parentTrackId }
                    .groupBy { it.parentTrackId }
                // Each request is matched within its parent's rows and dropped when the parent has
                // none.
                requests.mapNotNull { add ->
                    val existingSourceTracks = byParent[add.trackId].orEmpty()
                    val sourceTrackId = pickSourceTrackId(existingSourceTracks, key, add.trackIdAtSource.orEmpty())
                    sourceTrackId?.let { add to it }
                }
            }
        }
    }

    /**
     * Pick the best matching SourceTrack id for a given tag + optional trackIdAtSource.
     * Prefers exact match (source, sourceId, idAtSource); then source+sourceId; then first candidate.
     */
    private fun pickSourceTrackId(
        instances: List<SourceTrackEntity>,
        key: TagDbKey,
        trackIdAtSource: String,
    ): Long? {
        // Tier one matches the tag's source and the instance id; with an empty instance id it
        // matches any row in the tag's source. Example: key Y with instance id "zz" and rows
        // A(source X) and B(source Y, "b") skips tier one, and tier two picks B.
        val existing = instances.firstOrNull {
            it.sourceType == key.tagSource &&
                it.sourceId == key.sourceId &&
                (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
        }?.id
        if (existing != null) return existing

        val skeletonMatch = instances.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId
        }?.id
        if (skeletonMatch != null) return skeletonMatch

        // The last tier returns the first row of any source, so null comes back only for an empty
        // list.
        return instances.firstOrNull()?.id
    }
}

private const val TAG = "TrackTagOperations"
private const val DEFAULT_POSITION_GAP = 65536
private const val MINIMUM_POSITION_GAP = 1
private const val LOOKUP_BATCH = 500
