package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangesRequest
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.User
import com.velnoro.djlibrary.domain.core.UserStore
import com.velnoro.djlibrary.domain.core.UserStoreSourceUri
import com.velnoro.djlibrary.domain.core.listRef
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistFetchResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex

class SharedPlaylistSyncer internal constructor(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val trackSyncer: SharedTrackMaterializer,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {
    private val _changes = MutableSharedFlow<SharedTracksChanged>()
    private val listLocks: MutableMap<String, Mutex> = mutableMapOf()
    private val syncLock = Mutex()

    private suspend fun syncSharedPlaylist(listKey: String, force: Boolean): SyncOutcome {
        val state = stateStore.getPlaylist(listKey)
            ?: return SyncOutcome.Gone

        // Without an owner list, the list for the shared list is created on this device.
        val tag = findTagForState(state)
            ?: (if (state.ownerListRef == null) createTag(listKey, state.name, state.kind) else null)
            ?: return SyncOutcome.Failed(IllegalStateException("The list for shared list $listKey is not on this device"))

        // Only a Tangle playlist is read by its saved positions; other lists are read from their own source.
        val isExternal = !(tag.source.source.type == SourceType.Tangle && tag.type == TagType.Playlist)
        val keepsOwnOrder = tag.source.source.type != SourceType.Tangle && tag.capabilities.hasOrder
        val positions = if (isExternal) emptyList() else trackRepository.getPlaylistPositionsForTag(tag)

        var representativeCopies = state.representativeCopies
        var localItems: List<LocalItem>
        if (!isExternal) {
            // Positions without a track id become -1 and are filtered out, so they are never
            // pushed or counted.
            localItems = positions
                .map { LocalItem(it.trackId ?: -1L, it.playlistItemIdAtSource) }
                .filter { it.trackId >= 0L }
        } else {
            val (items, copies) = loadExternalItems(tag, state)
            representativeCopies = copies
            localItems = items
        }

        val localItemIds = localItems.mapNotNull { it.itemId }
        val changedLocally = when {
            tag.name != state.name -> true
            // An item with no shared id has not reached the shared list yet, so it always forces a
            // full fetch and a push.
            localItems.any { it.itemId == null } -> true
            (if (isExternal && !keepsOwnOrder) {
                localItemIds.toSet() != state.baseItemIds.toSet()
            } else {
                localItemIds != state.baseItemIds
            }) -> true
            else -> hasLocalEdits(localItems, state)
        }
        val needsCollaborationUrl = state.collaborative && state.canEdit && state.collaborationUrl == null

        // A full fetch is asked for when there is anything to push.
        val fetched = platform.getSharedPlaylist(
            listKey,
            if (!force && !changedLocally && !needsCollaborationUrl) state.version else null,
        ).getOrElse { return syncFailed(it) }

        var remote: SharedPlaylistState = when (fetched) {
            // NotModified can only come back when a version was sent, so nothing was pending to
            // push; it returns before tracks are materialized or state is saved.
            SharedPlaylistFetchResult.NotModified -> return SyncOutcome.Updated
            is SharedPlaylistFetchResult.Changed -> fetched.state
        }
        remote = reconcileMetadata(tag, state, remote)
        val readOnly = !remote.canEdit

        // Before the first sync, item ids that the shared list doesn't have are dropped.
        if (state.baseItemIds.isEmpty()) {
            val remoteItemIds = remote.items.map { it.id }.toSet()
            localItems = localItems.map {
                if (it.itemId != null && !remoteItemIds.contains(it.itemId)) it.copy(itemId = null) else it
            }
        }

        val reconciliation = reconcileTracks(localItems, remote, state)
        val removedIds = remote.removedItemIds.toSet()
        val sharedIds = sharedIdsByTrack(localItems, state.baseItemIds, remote, removedIds)
        val changes = if (readOnly) {
            SharedPlaylistDiff.Changes(SharedPlaylistChangesRequest(), emptyMap(), false)
        } else {
            SharedPlaylistDiff.diff(localItems, state.baseItemIds, remote.items.map { it.id }, removedIds) {
                sharedIdFor(sharedIds, it)
            }
        }

        // With a read-only list, the empty request keeps both posts from running.
        if (!readOnly && !(changes.unchanged && reconciliation.trackUpdates.isEmpty())) {
            // A diff that only changed order skips this post and goes straight to the reorder
            // below.
            if (changes.request.adds.isNotEmpty() ||
                changes.request.removeItemIds.isNotEmpty() ||
                reconciliation.trackUpdates.isNotEmpty()
            ) {
                val request = changes.request.copy(trackUpdates = reconciliation.trackUpdates)
                val response = platform.postChanges(listKey, request).getOrElse { return syncFailed(it) }
                remote = response.state
                // Added items take the ids the server gave them.
                localItems = localItems.mapIndexed { index, item ->
                    val addedKey = changes.addedIndexes.entries.firstOrNull { it.value == index }?.key
                    addedKey?.let { response.addedItemIds[it] }?.let { item.copy(itemId = it) } ?: item
                }
            }
            if (changes.orderChanged && !(isExternal && !keepsOwnOrder)) {
                // The reorder runs against the state returned by the first post, so newly added
                // ids are already in the remote order.
                val order = SharedPlaylistDiff.reorder(localItems, state.baseItemIds, remote.items.map { it.id })
                if (order.isNotEmpty()) {
                    remote = platform.postChanges(listKey, SharedPlaylistChangesRequest(order = order))
                        .getOrElse { return syncFailed(it) }
                        .state
                }
            }
        }

        for ((trackId, track) in reconciliation.tracks) {
            trackSyncer.materialize(trackId, track.second, track.first)
        }

        val baseIds = state.baseItemIds.toSet()
        val remoteIds = remote.items.map { it.id }.toSet()
        logger.info("SharedPlaylistSyncer") {
            "synced $listKey: ${baseIds.size} -> ${remoteIds.size} items, ${reconciliation.tracks.size} tracks" +
                " (external=$isExternal, ordered=$keepsOwnOrder, reorder=${changes.orderChanged}," +
                " canEdit=${remote.canEdit}, owner=${state.ownerListRef})"
        }
        val changedTracks = reconciliation.tracks.keys.toMutableSet()

        if (!isExternal) {
            // A null result returns before the state is saved, so the next sync starts again from
            // the same base ids.
            val itemOrder = applyToTangleList(
                tag,
                positions.filter { (it.trackId ?: -1L) >= 0L },
                localItems,
                state.baseItemIds,
                remote,
                changedTracks,
                !readOnly,
            ) ?: return SyncOutcome.NotApplied
            stateStore.save(
                localStateOf(remote, state.accountUserId, itemOrder).copy(
                    trackSharedIds = reconciliation.trackSharedIds,
                    sharedTrackIds = reconciliation.sharedTrackIds,
                    listSourceId = tag.source.source.id,
                )
            )
        } else {
            val itemTracks = applyToExternalList(
                tag,
                localItems,
                state.baseItemIds,
                remote,
                changedTracks,
                !readOnly,
            ) ?: return SyncOutcome.NotApplied
            // Without an order, items follow the key order of the map returned by
            // applyToExternalList.
            var itemOrder = itemTracks.keys.toList()
            var trackOrder = emptyList<Long>()
            if (tag.capabilities.hasOrder) {
                trackOrder = trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }
                representativeCopies = CopyResolver.resolve(trackOrder, trackOrder, representativeCopies).copies
                // If two items share a track, associate keeps only the last one, so only that item
                // stays in the saved order.
                val itemByTrack = itemTracks.entries.associate { it.value.toLong() to it.key }
                // The order is resolved with the copies from the line above; tracks with no item
                // are dropped.
                itemOrder = CopyResolver.resolve(trackOrder, trackOrder, representativeCopies).order
                    .mapNotNull { itemByTrack[it.toLong()] }
            }
            stateStore.save(
                localStateOf(remote, state.accountUserId, itemOrder).copy(
                    itemTrackIds = itemTracks,
                    trackSharedIds = reconciliation.trackSharedIds,
                    sharedTrackIds = reconciliation.sharedTrackIds,
                    listSourceId = tag.source.source.id,
                    trackOrder = trackOrder,
                    representativeCopies = representativeCopies,
                )
            )
        }

        if (changedTracks.isNotEmpty()) {
            // tryEmit never suspends; with no buffer on this flow, the event can be dropped
            // instead of delivered.
            _changes.tryEmit(SharedTracksChanged(listRef(tag), changedTracks))
        }
        return SyncOutcome.Updated
    }

    companion object {
        /**
         * Built once, when the companion object is first used.
         */
        val tangle: Source.Tangle = defaultTangle()
    }
}

/** Source of the tags this syncer creates. */
fun defaultTangle(): Source.Tangle = Source.Tangle( UserStore(
    User( UserStoreSourceUri( JVM_TAGS_AUTHORITY)),
    SourceType.Tangle,
))

/** Authority label used by [defaultTangle]. */
private const val JVM_TAGS_AUTHORITY = "tags.example"
