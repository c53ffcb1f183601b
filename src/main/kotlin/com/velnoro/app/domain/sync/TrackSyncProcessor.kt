/*
 * Mirrors playlist changes reported by a sync into the track repository, and later removes track
 * sources that those changes left without any membership. A caller applies one list at a time
 * through applyOps. It first makes sure the tag and its newly added tracks exist, then writes
 * removes, moves, adds and metadata updates in that order. Removed memberships that are not
 * re-added are collected per source id in pendingMemberships, and cleanupSourceLocked consumes
 * them for that source. applyOps, saveTracks and cleanupSourceLocked all take the same mutex, so a
 * cleanup never runs in the middle of an apply and the shared map needs no other locking.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.PlaylistMove
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceTypeRules
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Applies playlist sync changes to the repository and cleans up track sources left orphaned by
 * removed memberships. All public operations are serialized by one mutex.
 */
class TrackSyncProcessor(
    internal val repository: TrackRepository,
    private val logger: Logger2 = Logger2.default(),
) {
    /**
     * A kotlinx Mutex is not reentrant, so the private helpers run under it and must never try to
     * take it again.
     */
    private val mutex = Mutex()

    /**
     * Keyed by Source.id; each pair is a track id and the idAtSource whose membership was removed.
     * Entries build up across applyOps calls until cleanupSourceLocked removes the whole set for
     * that source.
     */
    private val pendingMemberships = mutableMapOf<Long, MutableSet<Pair<Long, String>>>()
    /**
     * Handles one list's changes. The whole apply, including tag creation, holds the mutex and
     * runs inside repository.withoutCollectionSyncCapture.
     */
    suspend fun applyOps(
        sourceTagForChanges: Source,
        tagIdAtSource: String,
        changes: SyncChange.Modification,
        tag: Tag,
        tracks: Collection<SourcedTrack>,
        keepPositionsInMemory: Boolean,
    ) = mutex.withLock {
        repository.withoutCollectionSyncCapture {
            applyTagOps(sourceTagForChanges, tagIdAtSource, changes, tag, tracks, keepPositionsInMemory)
        }
    }

    private suspend fun applyTagOps(
        sourceTagForChanges: Source,
        tagIdAtSource: String,
        changes: SyncChange.Modification,
        tag: Tag,
        tracks: Collection<SourcedTrack>,
        keepPositionsInMemory: Boolean,
    ) {
        logger.debug("TangleSyncProcessor") {
            "applyOps start for $tagIdAtSource on source $sourceTagForChanges" +
                " - adds=${changes.adds.size}, removes=${changes.removes.size}," +
                " moves=${changes.moves.size}, updates=${changes.updates.size}"
        }

        // Indexes the fetched tracks by their root source's idAtSource, the same key the changes
        // use; if two tracks share that key, associateBy keeps the last one.
        val trackToUrlMap = tracks.associateBy { it.rootSource.idAtSource }

        // Make sure the tag exists and new tracks are saved before any membership is written.
        ensureTagAndAddTracks(tagIdAtSource, sourceTagForChanges, tag, changes, trackToUrlMap)

        // This check comes after ensureTagAndAddTracks, so a sync with no operations still creates
        // the tag or refreshes its name, parent folder and capabilities.
        if (changes.adds.isEmpty() && changes.removes.isEmpty() && changes.moves.isEmpty() && changes.updates.isEmpty()) {
            logger.debug("TangleSyncProcessor") { "no ops to apply for $tagIdAtSource - returning" }
            return
        }

        // Reads the tag back after ensureTagAndAddTracks, so the stored row and its stored
        // capabilities drive the rest of the apply.
        val tagById = repository.getTag(tagIdAtSource, sourceTagForChanges)
        if (tagById == null) {
            logger.warn("TangleSyncProcessor") { "Could not find tag for $tagIdAtSource on source $sourceTagForChanges - aborting applyOps" }
            return
        }

        val hasOrder = tagById.capabilities.hasOrder
        val addedTrackIdsToPlaylist = mutableSetOf<Pair<Long, String>>()

        val playlistItemIdsToAdds = changes.adds.map { it.idAtSource }.toSet()
        // Before-anchors are collected too, so removes, moves and placed adds can all resolve
        // their neighbour to a local track id in one lookup. Updates are not included.
        val allTrackIdsAtSourceInChanges =
            buildSet {
                for (remove in changes.removes) {
                    add(remove.idAtSource)
                    remove.beforeIdAtSource?.let { add(it) }
                }
                for (item in changes.adds) {
                    add(item.idAtSource)
                    item.beforeIdAtSource?.let { add(it) }
                }
                for (move in changes.moves) {
                    add(move.idAtSource)
                    move.beforeIdAtSource?.let { add(it) }
                }
            }

        // Any idAtSource without a saved track is absent from this map, and the steps below
        // quietly skip such items.
        val urlToIdMap =
            repository.findTrackIdsBySource(
                sourceTagForChanges,
                allTrackIdsAtSourceInChanges,
            )

        // Removes go first, in transactions of at most SYNC_CHUNK_SIZE items; for example, 1200
        // removes become three transactions of 500, 500 and 200.
        changes.removes.chunked(SYNC_CHUNK_SIZE).forEach { chunk ->
            repository.inWriteTransaction {
                for (remove in chunk) {
                    removeTrackFromTag(
                        remove,
                        tagById,
                        hasOrder,
                        urlToIdMap,
                        playlistItemIdsToAdds,
                        addedTrackIdsToPlaylist,
                    )
                }
            }
        }

        // Removed memberships are checked for orphaned sources later, in cleanupSourceLocked.
        if (addedTrackIdsToPlaylist.isNotEmpty()) {
            pendingMemberships.getOrPut(sourceTagForChanges.id) { mutableSetOf() }.addAll(addedTrackIdsToPlaylist)
        }

        // Moves are replayed on the survivors in their old order, which is what the removes left. The
        // platform's own order lands even on a list the user can't reorder.
        if (hasOrder && changes.moves.isNotEmpty()) {
            // A move whose track is unknown is dropped. A move whose anchor is unknown keeps the
            // anchor idAtSource but gets a null anchor track id.
            val moves = changes.moves.mapNotNull { move ->
                val trackId = urlToIdMap[move.idAtSource] ?: return@mapNotNull null
                PlaylistMove(trackId, move.idAtSource, move.idOccurrence, move.beforeIdAtSource?.let { urlToIdMap[it] }, move.beforeIdAtSource, move.beforeIdOccurrence)
            }
            repository.moveTracksInPlaylist(tagById.copy(capabilities = tagById.capabilities.copy(canReorder = true)), moves)
        }

        if (changes.adds.isNotEmpty()) {
            val addRequests =
                changes.adds.mapNotNull { add ->
                    val trackId = urlToIdMap[add.idAtSource]
                    if (trackId != null) {
                        val trackInfo = trackToUrlMap[add.idAtSource]
                        // The position entries fetched in this same sync identify this add:
                        // exact item id if known, otherwise this add's occurrence within the published list.
                        val positions =
                            trackInfo
                                ?.playlistPositions
                                ?.firstOrNull { it.playlistTagId == tagIdAtSource }
                                ?.positions
                                .orEmpty()
                        // Example: an add with no item id and idOccurrence 1 takes the second
                        // position entry for this list. An add whose item id matches no entry
                        // falls back to the same occurrence lookup.
                        val itemMatch = add.playlistItemIdAtSource?.let { itemId ->
                            positions.firstOrNull { it.playlistItemIdAtSource == itemId }
                        } ?: positions.getOrNull(add.idOccurrence)
                        // Values sent with the add win over those found in the fetched positions.
                        val addedAt = add.addedAt ?: itemMatch?.addedAt
                        // The provider's playlist item id flows into the membership row.
                        val playlistItemId = add.playlistItemIdAtSource ?: itemMatch?.playlistItemIdAtSource
                        add to TrackAddToTagRequest(trackId, add.idAtSource, addedAt, playlistItemId)
                    } else null
                }
            // In an ordered list an add goes before the kept item that follows it; the rest are appended.
            val (placed, appended) = addRequests.partition { (add) -> hasOrder && add.beforeIdAtSource != null }
            // Adds that share an anchor idAtSource and occurrence go in one call; for example,
            // three adds before occurrence 0 of one item make a single addTagToTracks call with
            // that item's track id, which is null when the anchor has no saved track. The !! holds
            // because only adds with a non-null anchor are placed.
            placed.groupBy { (add) -> add.beforeIdAtSource!! to add.beforeIdOccurrence }.forEach { (anchor, group) ->
                repository.addTagToTracks(group.map { it.second }, tagById, urlToIdMap[anchor.first], anchor.first, anchor.second, inboundPlatformSync = true)
            }

            // Trace: for an ordered list with keepPositionsInMemory false, positionsOrdered is
            // true and all appended adds go in one transaction. With keepPositionsInMemory true,
            // or for an unordered list, they are split into chunks of SYNC_CHUNK_SIZE.
            savePositionChunks(appended.map { it.second }, tagById, positionsOrdered = !keepPositionsInMemory || !hasOrder)
        }

        if (changes.updates.isNotEmpty()) {
            val updatedTracks = changes.updates.map { it.track }
            // Membership and position data are cleared, so an update only rewrites track metadata
            // and leaves every list as it is.
            repository.bulkSaveFromSource(
                sourceTagForChanges,
                updatedTracks.map { it.copy(tagsAtSource = emptyList(), playlistPositions = emptyList()) },
                emptyList(),
            )
            logger.debug("TangleSyncProcessor") { "Updated metadata for ${updatedTracks.size} tracks" }
        }

        logger.debug("TangleSyncProcessor") { "applyOps completed for $tagIdAtSource" }
    }

    // Removes one membership; a track id that is not added again in this sync is recorded for orphan cleanup.
    internal suspend fun removeTrackFromTag(
        remove: PlaylistItemChange.Remove,
        tagById: Tag,
        hasOrder: Boolean,
        urlToIdMap: Map<String, Long>,
        playlistItemIdsToAdds: Set<String>,
        addedTrackIdsToPlaylist: MutableSet<Pair<Long, String>>,
    ) {
        // A removed item with no saved track has nothing to delete and is not recorded for
        // cleanup.
        val trackId = urlToIdMap[remove.idAtSource] ?: return
        if (hasOrder) {
            val beforeTrackId = remove.beforeIdAtSource?.let { urlToIdMap[it] }
            // The platform's own removal lands even on a list the user can't remove from.
            repository.removePlaylistEntry(
                tagById.copy(capabilities = tagById.capabilities.copy(canRemoveTracks = true)),
                trackId,
                remove.idAtSource,
                beforeTrackId,
                remove.beforeIdAtSource,
                remove.beforeIdOccurrence,
            )
        } else {
            // Unordered lists have no positions, so the membership is dropped by track and
            // idAtSource alone.
            repository.removeTag(trackId, tagById, remove.idAtSource, true)
        }

        // A track removed and added back in the same sync, such as a reorder sent as a remove plus
        // an add, keeps its membership and is not queued for orphan cleanup. The check compares
        // idAtSource values, not item ids.
        if (!playlistItemIdsToAdds.contains(remove.idAtSource)) {
            addedTrackIdsToPlaylist.add(Pair(trackId, remove.idAtSource))
        }
    }

    private suspend fun savePositionChunks(
        addRequests: List<TrackAddToTagRequest>,
        tag: Tag,
        positionsOrdered: Boolean,
    ) {
        if (addRequests.isEmpty()) return

        // A single chunk is used only when the list is ordered and the caller asked for ordered
        // positions, so all appends land in one transaction.
        val addChunks =
            if (positionsOrdered && tag.capabilities.hasOrder) {
                listOf(addRequests)
            } else {
                addRequests.chunked(SYNC_CHUNK_SIZE)
            }

        addChunks.forEachIndexed { index, chunk ->
            repository.inWriteTransaction {
                logger.debug("TangleSyncProcessor") { "Applying batch ${index + 1} of ${chunk.size} items (Total adds: ${addRequests.size})" }
                repository.addTagToTracks(chunk, tag, inboundPlatformSync = true)
            }
        }
    }

    /**
     * Persists tracks as a standalone operation, independent of any playlist membership.
     */
    suspend fun saveTracks(
        source: Source,
        tracks: List<SourcedTrack>,
    ) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // is only logged, so callers cannot tell whether the tracks were saved.
        try {
            mutex.withLock { repository.withoutCollectionSyncCapture { saveNewTracks(source, tracks) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("TangleSyncProcessor") {
                "Could not save ${tracks.size} tracks ahead of their list: ${e.message}"
            }
        }
    }

    /**
     * Returns how many tracks were newly saved. Example: five tracks, where two share an
     * idAtSource and one is already stored, give four unique and three new, so it returns 3.
     */
    private suspend fun saveNewTracks(
        source: Source,
        tracks: List<SourcedTrack>,
    ): Int {
        // Several playlists can share a track. Save it once; memberships are written when each list is applied.
        val uniqueTracks = tracks.distinctBy { it.rootSource.idAtSource }
        val urlToIdMap =
            repository.findTrackIdsBySource(source, uniqueTracks.map { it.rootSource.idAtSource })
        val newTracks = uniqueTracks.filter { !urlToIdMap.containsKey(it.rootSource.idAtSource) }
        // Tags and positions are stripped, so this save creates tracks without memberships.
        val strippedNewTracks = newTracks.map { it.copy(tagsAtSource = emptyList(), playlistPositions = emptyList()) }
        if (strippedNewTracks.isNotEmpty()) {
            repository.bulkSaveFromSource(source, strippedNewTracks, emptyList())
        }
        return strippedNewTracks.size
    }

    /**
     * Serializes orphan cleanup with apply batches.
     */
    suspend fun cleanupSourceLocked(source: Source) {
        mutex.withLock { repository.withoutCollectionSyncCapture { cleanupOrphanedSources2(source) } }
    }

    /**
     * Detaches [source] from tracks whose memberships were removed during sync and not re-added,
     * deleting a track when no sources remain. Tracks with a local-media source are left untouched.
     */
    private suspend fun cleanupOrphanedSources2(source: Source) {
        // remove consumes the recorded memberships, so a second cleanup for the same source with
        // no apply in between returns at once.
        val pending = pendingMemberships.remove(source.id)
        if (pending.isNullOrEmpty()) return

        var deleted = 0
        var detached = 0
        pending
            // Group by id to skip duplicate checks, but only pairs (trackId, idAtSource) are stored
            .groupBy { (trackId) -> trackId }
            .mapValues { (_, entries) -> entries.map { (_, idAtSource) -> idAtSource }.toSet() }
            .forEach { (trackId, addedIdsAtSource) ->
                val track = repository.getTrackById(trackId) ?: return@forEach
                // Tracks that have a local-media source are never cleaned up here.
                if (track.sources.distinctBy { it.source.id to it.idAtSource }
                        .any { SourceTypeRules.isLocalMedia(it.source.type) }
                ) return@forEach
                // Ids the track still has memberships for under this source are not orphaned.
                val sourcePrefix = source.type.name + ":" + source.id + ":"
                // Keys of tagTrackIdAtSource that start with type:id: for this source belong to
                // it; their idAtSource values are memberships the track still holds there.
                val currentProviderIds =
                    track
                        .tagTrackIdAtSource
                        .filterKeys { it.startsWith(sourcePrefix) }
                        .flatMap { (_, ids) -> ids }
                        .toSet()
                // Example: removed ids {a, b}, with b still present in another list of this
                // source, leave only a as a candidate.
                val candidates = addedIdsAtSource - currentProviderIds
                if (candidates.isEmpty()) return@forEach

                // Only the candidate instances are detached, unless every instance from this source is a candidate.
                val providerSources =
                    track.sources
                        .distinctBy { Pair(it.source.id, it.idAtSource) }
                        .filter { SourceTypeRules.isSameOrCompanion(it.source, source) }
                // Nothing from this source or its companions is attached, so there is nothing to
                // detach.
                if (providerSources.isEmpty()) return@forEach
                val trackAfterPending = track.copy(sources = track.sources.distinctBy { it.source.id to it.idAtSource })
                val candidateInstances = trackAfterPending.resolveEntries().filter {
                    it.primary.source == source && it.primary.idAtSource in candidates
                }
                // There are three outcomes. If no resolved entry matches a candidate, all
                // same-or-companion sources are removed; if every entry for this source is a
                // candidate, the same happens; otherwise only the sources of the matching entries,
                // through allTracks, are removed.
                val sourcesToRemove = if (candidateInstances.isEmpty()) {
                    providerSources
                } else {
                    val instancesForSync = trackAfterPending.resolveEntries().filter { it.primary.source == source }
                    if (candidateInstances.size == instancesForSync.size) {
                        providerSources
                    } else {
                        candidateInstances.flatMap { it.allTracks }
                    }
                }

                // Sources are compared by source and idAtSource, so entries collapsed by
                // distinctBy above still match.
                val remainingSources = trackAfterPending.sources.filterNot { existing ->
                    sourcesToRemove.any { it.source == existing.source && it.idAtSource == existing.idAtSource }
                }
                // A track left with no sources at all is deleted rather than kept empty.
                if (remainingSources.isEmpty()) {
                    logger.debug("TangleSyncProcessor") { "Deleting track $trackId: no sources remain after removing ${source.type.name} instance(s)" }
                    repository.deleteTrackById(trackId)
                    deleted++
                } else {
                    // Other copies still exist; only drop the entries for this source.
                    sourcesToRemove.forEach { toRemove ->
                        repository.removeSourceFromTrack(trackId, toRemove)
                    }
                    detached++
                    logger.debug("TangleSyncProcessor") { "Detached ${sourcesToRemove.size} ${source.type.name} source(s) from track $trackId (${remainingSources.size} remaining)" }
                }
            }
        // The counters only feed this summary, which is logged only when something changed.
        if (deleted > 0 || detached > 0) {
            logger.info("TangleSyncProcessor") { "cleanupOrphanedSources(${source.type.name}): deleted=$deleted, detached=$detached" }
        }
    }

    private suspend fun ensureTagAndAddTracks(
        targetTagId: String,
        sourceTagForChanges: Source,
        tag: Tag,
        changes: SyncChange.Modification,
        trackToUrlMap: Map<String, SourcedTrack>,
    ) {
        // A missing tag is saved as given. A cached tag that is not TagSource.Active is left
        // unchanged.
        val cached = repository.getTag(targetTagId, sourceTagForChanges)
        if (cached == null) {
            repository.saveTag(tag)
        } else if (cached.source is TagSource.Active) {
            val metadataChanged = cached.name != tag.name || cached.parentFolderIdAtSource != tag.parentFolderIdAtSource
            // Incoming capabilities replace the cached ones only when TagDiffs reports a
            // capability change; otherwise the cached values are kept, even on a rename.
            val capabilities = if (TagDiffs.hasCapabilityChange(cached, tag)) tag.capabilities else cached.capabilities
            // A name or parent change goes through replaceTag with the old row, while a
            // capability-only change uses updateTag.
            if (metadataChanged) {
                repository.replaceTag(
                    cached,
                    cached.copy(
                        name = tag.name,
                        parentFolderIdAtSource = tag.parentFolderIdAtSource,
                        capabilities = capabilities,
                    ),
                )
            } else if (capabilities != cached.capabilities) {
                repository.updateTag(cached.copy(capabilities = capabilities))
            }
        }

        if (changes.adds.isNotEmpty()) {
            // Adds whose track was not in the fetched list are skipped here. If no track with that
            // idAtSource is already stored, such an add is later dropped because urlToIdMap lacks
            // it.
            val trackList = changes.adds.mapNotNull { trackToUrlMap[it.idAtSource] }
            val count = saveNewTracks(sourceTagForChanges, trackList)
            if (count > 0) {
                logger.debug("TangleSyncProcessor") { "Persisted $count new pending tracks for $targetTagId without memberships or positions; each list writes its own when it is applied" }
            }
        }
    }

    companion object {
        /**
         * Upper bound on items per write transaction, for removes and for chunked appends.
         */
        private const val SYNC_CHUNK_SIZE = 500
    }
}
