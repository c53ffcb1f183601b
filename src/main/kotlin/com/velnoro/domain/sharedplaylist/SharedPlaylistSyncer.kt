package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangesRequest
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistPollResult
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRefUpdate
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.p3.api.sharedplaylist.SharedTrackRef
import java.util.Locale
import arrow.core.Either
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.domain.sharedplaylist.SharedPlaylistSync.ItemRef
import com.velnoro.app.domain.sync.SnapshotItem
import kotlin.time.Instant
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistException

// Syncs shared playlists: each playlist is synced under its own lock and a failure is
// turned into a SyncOutcome. Members used here but declared elsewhere in the class:
//   private suspend fun mutexFor(playlistId: String): Mutex
//   private suspend fun syncSharedPlaylist(playlistId: String, force: Boolean): SyncOutcome
//   private fun reconcileFailureMessage(playlistId: String, e: Exception): String
/**
 * Keeps local copies of shared playlists in step with the server.
 *
 * Runs for the same list are serialised through a per-list mutex.
 */
class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val trackSyncer: SharedTrackMaterializer,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {

    /**
     * Emits shared playlist changes.
     */
    private val eventFlow = MutableSharedFlow<SharedListChange>(extraBufferCapacity = 16)

    val events: SharedFlow<SharedListChange> = eventFlow.asSharedFlow()

    // Per-playlist mutexes serializing work on the same playlist; [lock] guards the map.
    private val mutexes = mutableMapOf<String, Mutex>()

    private val lock = Mutex()

    /** Get the tag for this playlist without running a full sync. */
    suspend fun findTag(remote: SharedPlaylistState, localKey: String): Tag? {
        // No track list is passed because this lookup does not sync tracks.
        val state = remote.toLocalState(localKey, emptyList())
        val tag = (if (remote.ownerListRef != null) {
            findTagForState(state)
        } else {
            getOrCreateTag(remote.id, remote.name, remote.kind)
        }) ?: return null
        // Store the tag's source id unless it is already recorded
        val existing = stateStore.getPlaylist(remote.id)
        // Writes when no state is stored yet, since a null entry never matches the tag's source
        // id.
        if (existing?.localSourceId != tag.source.source.id) {
            // Keeps any stored hash and track lists and replaces only the source id; the fresh
            // state is used only when nothing is stored.
            val base = existing ?: state
            stateStore.save(
                base.copy(
                    localSourceId = tag.source.source.id,
                )
            )
        }
        return tag
    }

    suspend fun purgePlaylist(state: SharedPlaylistLocalState, hash: String) {
        // Serialized with other work on the same playlist id.
        mutexFor(state.playlistId).withLock {
        val tag = trackRepository.getTag(state.playlistId, UNKNOWN_SOURCE)
        if (tag != null) {
            val tracks = trackRepository.getAllTracksByTag(tag).first()
            // The tag is marked for deletion only once no tracks carry it.
            if (tracks.isEmpty()) {
                trackRepository.markTagAsPendingDeletion(tag)
            }
        }
        // Clears the merge base, its track map and the source id, even when no tag was found.
        stateStore.save(state.copy(baseItemIds = emptyList(), baseTrackIds = emptyMap(), localSourceId = null))
        }
    }

    /**
     * Find the local tag for a shared playlist.
     *
     * When the state has a decodable owner list reference, the tag is looked up by the
     * referenced playlist id in every source of the referenced type; null if none has it.
     *
     * Otherwise falls back to the [UNKNOWN_SOURCE] tag.
     */
    suspend fun findTagForState(state: SharedPlaylistLocalState): Tag? {
        val ownerRef = state.ownerListRef
        if (ownerRef != null) {
            val decoded = TagKeyCodec.decodeTag(ownerRef)
            if (decoded != null) {
                val (type, playlistId) = decoded
                val sources = sourceRepository.getByTypeIncludingDisabled(type)
                for (source in sources) {
                    val tag = trackRepository.getTag(playlistId, source.source)
                    if (tag != null) return tag
                }
                // A decodable reference with no matching source returns null and does not fall
                // back to the UNKNOWN_SOURCE tag.
                return null
            }
        }
        return trackRepository.getTag(state.playlistId, UNKNOWN_SOURCE)
    }

    companion object {
        val UNKNOWN_SOURCE = Source.Tangle(0)

        /** Server error codes that mean the list is gone or no longer shared. */
        private val FAILURE_REASONS =
            setOf("LIST_NOT_FOUND", "NOT_A_REGISTERED_SHARED_LIST", "NO_ACCESS")

        /**
         * This is the single source used both to look up and to create local tags for shared
         * lists.
         */
        @get:JvmName("tangleValue")
        val tangle = UNKNOWN_SOURCE

        fun getTangle(): Source.Tangle = defaultTangle()

        fun tangle(): Source.Tangle = defaultTangle()

        val tangleSource: Source.Tangle = UNKNOWN_SOURCE

        private const val TAG = "SharedPlaylistSyncer"

        private fun reconcileFailureMessage(remotePlaylistId: String, error: Exception) =
            "Reconcile failed for shared playlist $remotePlaylistId: ${error.message}"

        private fun noChangeMessage(
            remotePlaylistId: String, local: SharedPlaylistLocalState, rows: List<SharedPlaylistLocalRow>,
        ) = "Reconcile $remotePlaylistId v${local.version}: no local change " +

                "(${rows.size} rows), server not modified"

        private fun reconcileSummaryMessage(
            remotePlaylistId: String,
            local: SharedPlaylistLocalState,
            remote: SharedPlaylistState,
            outbound: SharedPlaylistSync.Outbound,
            comparison: SourceComparison,
            hasMovedTracks: Boolean,
            shouldReorder: Boolean,
            remoteTrackIds: Set<Long>,
            localTrackIds: Set<Long>,
        ): String {
            // This counts individual refs across all outgoing updates, not the number of updates.
            val sourceUpdateCount = comparison.outgoing.sumOf { it.refs.size }
            // A reorder is reported as applied only if the outbound request asks for one and
            // either no tracks moved or shouldReorder allows it.
            val serverReorderApplied = outbound.reorder && (!hasMovedTracks || shouldReorder)
            // Set differences count ids, not rows. For example, remote {1, 2, 3} and local {2, 3,
            // 4} give new=1 and removed=1.
            val receivedNew = (remoteTrackIds - localTrackIds).size
            val receivedRemoved = (localTrackIds - remoteTrackIds).size
            // This sums the ref lists of incoming entries, so one track with three refs counts as
            // three.
            val receivedSourceUpdates = comparison.incoming.values.sumOf { it.second.size }

            return "Reconcile $remotePlaylistId v${local.version}->v${remote.version}: " +
                    "sent adds=${outbound.request.adds.size} " +
                    "removes=${outbound.request.removeItemIds.size} " +
                    "sources=$sourceUpdateCount " +
                    "reorder=$serverReorderApplied; " +
                    "received new=$receivedNew removed=$receivedRemoved " +
                    "sources=$receivedSourceUpdates"
        }

        private fun addFailureMessage(
            tracks: List<SharedTrack>,
            tagContainer: Tag,
        ) = "Could not add ${tracks.size} shared tracks to ${tagContainer.id}"

        private fun listChangedLocallyMessage(tagContainer: Tag) =
            "Shared list ${tagContainer.id} changed locally during reconcile; retrying"

        private fun tagChangedLocallyMessage(tagContainer: Tag) =
            "Shared tag ${tagContainer.id} changed locally during reconcile; retrying"

        private fun tagFailureMessage(newTrackIds: Set<Long>, tagContainer: Tag) =
            "Could not tag ${newTrackIds.size} shared tracks with ${tagContainer.id}"

        private fun localCopyFailureMessage(remotePlaylistId: String) =
            "Could not create local copy of shared playlist $remotePlaylistId"
    }

    /**
     * Syncs the shared playlist identified by [playlistId] while holding its lock.
     * A failure other than cancellation is logged and returned as [SyncOutcome.Failed].
     */
    suspend fun syncPlaylist(playlistId: String, force: Boolean): SyncOutcome {
        val m = mutexFor(playlistId)
        // Locked before the try, so the finally only unlocks a mutex this call acquired; a
        // cancelled wait never reaches unlock.
        m.lock()
        return try {
            syncSharedPlaylist(playlistId, force)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine stops rather than having it reported as a
            // failed sync.
            if (e is CancellationException) throw e
            logger.warn("SharedPlaylistSyncer") { reconcileFailureMessage(playlistId, e) }
            SyncOutcome.Failed(e)
        } finally {
            // Released on every path, including rethrown cancellation, so later syncs of this
            // playlist don't hang.
            m.unlock()
        }
    }


    private val listLocks: MutableMap<String, Mutex> = mutableMapOf()

    private val syncLock = Mutex()

    private suspend fun syncSharedPlaylist(listKey: String, force: Boolean): SyncOutcome {
        val state = stateStore.getPlaylist(listKey)
            ?: return SyncOutcome.Gone

        // Without an owner list, the list for the shared list is created on this device.
        val tag = findTagForState(state)
            ?: (if (state.ownerListRef == null) getOrCreateTag(listKey, state.name, state.kind) else null)
            ?: return SyncOutcome.Failed(IllegalStateException("The list for shared list $listKey is not on this device"))

        // Only a Tangle playlist is read by its saved positions; other lists are read from their own source.
        val isExternal = !(tag.source.source.type == SourceType.Tangle && tag.type == TagType.Playlist)
        val keepsOwnOrder = tag.source.source.type != SourceType.Tangle && tag.capabilities.hasOrder
        // Positions without a track id are left out, so they are never pushed or counted.
        val positions = if (isExternal) emptyList() else trackRepository.getPlaylistPositionsForTag(tag)
            .filter { (it.trackId ?: -1L) >= 0L }

        var representativeCopies = state.representativeCopies
        var localItems: List<SharedPlaylistLocalRow>
        if (!isExternal) {
            localItems = positions
                .map { SharedPlaylistLocalRow(it.trackId ?: -1L, it.playlistItemIdAtSource) }
        } else {
            val (items, copies) = buildPlaylistItems(tag, state)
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
            else -> hasAttachedRefChanges(localItems, state)
        }
        val needsCollaborationUrl = state.collaborative && state.canEdit && state.collaborationUrl == null

        // A full fetch is asked for when there is anything to push.
        val fetched = platform.getSharedPlaylist(
            listKey,
            if (!force && !changedLocally && !needsCollaborationUrl) state.version else null,
        ).getOrElse { return classifyFailure(it) }

        var remote: SharedPlaylistState = when (fetched) {
            // NotModified can only come back when a version was sent, so nothing was pending to
            // push; it returns before tracks are materialized or state is saved.
            SharedPlaylistPollResult.NotModified -> return SyncOutcome.Updated
            is SharedPlaylistPollResult.Changed -> fetched.state
        }
        remote = syncPlaylistName(tag, state, remote)
        val readOnly = !remote.canEdit

        // Before the first sync, item ids that the shared list doesn't have are dropped.
        if (state.baseItemIds.isEmpty()) {
            val remoteItemIds = remote.items.map { it.id }.toSet()
            localItems = localItems.map {
                if (it.itemId != null && !remoteItemIds.contains(it.itemId)) it.copy(itemId = null) else it
            }
        }

        val comparison = compareSources(localItems, remote, state)
        val removedIds = remote.removedItemIds.toSet()

        // With a read-only list nothing is posted.
        if (!readOnly) {
            val sharedTracks = resolveTracks(localItems, removedIds.toList(), remote, emptySet())
            val outbound = SharedPlaylistSync.planChanges(
                localItems, state.baseItemIds, remote.items.map { it.id }, removedIds,
            ) { sharedTracks[it] }
            val request = outbound.request.copy(refUpdates = comparison.outgoing)
            // A diff that only changed order skips this post and goes straight to the reorder
            // below.
            if (request.adds.isNotEmpty() ||
                request.removeItemIds.isNotEmpty() ||
                request.refUpdates.isNotEmpty()
            ) {
                val response = platform.getSharedPlaylistChanges(listKey, request).getOrElse { return classifyFailure(it) }
                remote = response.state
                // Added items take the ids the server gave them, merged ones the id they merged into.
                localItems = localItems.mapIndexed { index, item ->
                    val addedKey = outbound.clientRefRows.entries.firstOrNull { it.value == index }?.key
                    addedKey?.let { response.addedItemIds[it] ?: response.mergedItemIds[it] }
                        ?.let { item.copy(itemId = it) } ?: item
                }
            }
            if (outbound.reorder && !(isExternal && !keepsOwnOrder)) {
                // The reorder runs against the state returned by the first post, so newly added
                // ids are already in the remote order.
                val moves = SharedPlaylistSync.planMoves(localItems, state.baseItemIds, remote.items.map { it.id })
                if (moves.isNotEmpty()) {
                    remote = platform.getSharedPlaylistChanges(listKey, SharedPlaylistChangesRequest(moves = moves))
                        .getOrElse { return classifyFailure(it) }
                        .state
                }
            }
        }

        for ((trackId, track) in comparison.incoming) {
            trackSyncer.attachPlatformSources(trackId, track.second, track.first)
        }

        val baseIds = state.baseItemIds.toSet()
        val remoteIds = remote.items.map { it.id }.toSet()
        logger.info("SharedPlaylistSyncer") {
            "synced $listKey: ${baseIds.size} -> ${remoteIds.size} items, ${comparison.incoming.size} tracks" +
                " (external=$isExternal, ordered=$keepsOwnOrder," +
                " canEdit=${remote.canEdit}, owner=${state.ownerListRef})"
        }
        val changedTracks = comparison.incoming.keys.toMutableSet()

        if (!isExternal) {
            // A null result returns before the state is saved, so the next sync starts again from
            // the same base ids.
            val itemOrder = syncTagPlaylist(
                tag,
                positions,
                localItems,
                state.baseItemIds,
                remote,
                changedTracks,
                readOnly,
            ) ?: return SyncOutcome.Retry
            val itemTracks = trackRepository.getPlaylistPositionsForTag(tag)
                .mapNotNull { row -> row.playlistItemIdAtSource?.let { id -> row.trackId?.let { id to it } } }
                .toMap()
            stateStore.save(
                remote.toLocalState(state.accountUserId, itemOrder).copy(
                    baseTrackIds = itemTracks,
                    attachedRefs = comparison.attachedAfter,
                    rejectedRefs = comparison.rejected,
                    localSourceId = tag.source.source.id,
                )
            )
        } else {
            val itemTracks = syncPlaylistItems(
                tag,
                localItems,
                state.baseItemIds,
                remote,
                changedTracks,
                !readOnly,
            ) ?: return SyncOutcome.Retry
            // Items follow the server order; items that resolved to no local track are left out.
            val itemOrder = remote.items.map { it.id }.filter { itemTracks.containsKey(it) }
            var trackOrder = emptyList<Long>()
            if (tag.capabilities.hasOrder) {
                trackOrder = trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }
                representativeCopies = TrackPicker.pickTracks(trackOrder, trackOrder, representativeCopies).occurrence
            }
            stateStore.save(
                remote.toLocalState(state.accountUserId, itemOrder).copy(
                    baseTrackIds = itemTracks,
                    attachedRefs = comparison.attachedAfter,
                    rejectedRefs = comparison.rejected,
                    localSourceId = tag.source.source.id,
                    baseRowTrackIds = trackOrder,
                    representativeCopies = representativeCopies,
                )
            )
        }

        if (changedTracks.isNotEmpty()) {
            // tryEmit never suspends; when the buffer is full the event is dropped instead of
            // delivered.
            eventFlow.tryEmit(SharedListChange(listKey, changedTracks))
        }
        return SyncOutcome.Updated
    }

    private val playlistMutexes: MutableMap<String, Mutex> = mutableMapOf()

    private val mutex = Mutex()

    /**
     * Returns true when the refs of any linked local track differ from the refs
     * recorded as attached for its playlist item.
     */
    private suspend fun hasAttachedRefChanges(
        links: List<SharedPlaylistLocalRow>,
        localState: SharedPlaylistLocalState
    ): Boolean {
        for (link in links) {
            val itemId = link.itemId ?: continue
            val track = trackRepository.getTrackById(link.trackId) ?: continue
            val currentKeys = SharedTrackMapper.collectRefs(track).map { SharedTrackMapper.refKey(it) }.toSet()
            // An item with no recorded attached refs counts as changed, so it gets compared at
            // least once.
            val attachedKeys = localState.attachedRefs[itemId]?.toSet() ?: return true
            if (currentKeys != attachedKeys) {
                return true
            }
        }
        return false
    }

    /**
     * Compares the refs of the linked local tracks with the remote playlist items and
     * collects the refs to push, the remote refs to link locally, and the attached and
     * rejected ref keys per item.
     */
    private suspend fun compareSources(
        links: List<SharedPlaylistLocalRow>,
        state: SharedPlaylistState,
        localState: SharedPlaylistLocalState
    ): SourceComparison {
        val itemsById = state.items.associateBy { it.id }
        val refUpdates = mutableListOf<SharedPlaylistRefUpdate>()
        val tangleUpdates = mutableMapOf<Long, Pair<SharedTrack, List<SharedTrackRef>>>()
        val attachedRefs = mutableMapOf<String, List<String>>()
        // Rejections for items no longer in the remote playlist are discarded.
        val rejectedRefs = localState.rejectedRefs.filterKeys { itemsById.containsKey(it) }.toMutableMap()

        // Only the first link per item is compared.
        for (link in links.distinctBy { it.itemId }) {
            val itemId = link.itemId ?: continue
            val item = itemsById[itemId] ?: continue
            val track = trackRepository.getTrackById(link.trackId) ?: continue

            val localRefs = SharedTrackMapper.collectRefs(track)
            val localKeys = localRefs.map { SharedTrackMapper.refKey(it) }.toSet()
            val remoteKeys = item.track.refs.map { SharedTrackMapper.refKey(it) }.toSet()

            // Previously attached keys that the local track no longer has count as rejected.
            val droppedKeys = localState.attachedRefs[item.id].orEmpty().filter { !localKeys.contains(it) }
            // Rejected keys only ever grow, so a ref the local track dropped is never pushed again
            // or pulled back for this item.
            val rejectedKeys = (rejectedRefs[item.id].orEmpty() + droppedKeys).toSet()
            if (rejectedKeys.isNotEmpty()) {
                rejectedRefs[item.id] = rejectedKeys.toList()
            }

            val newRefs = localRefs.filter { ref ->
                !remoteKeys.contains(SharedTrackMapper.refKey(ref)) && !rejectedKeys.contains(SharedTrackMapper.refKey(ref))
            }

            // The first non-blank ISRC across sources is used, trimmed and uppercased.
            val localIsrc = track.sources.firstNotNullOfOrNull { source ->
                source.getMetadataWithKey("isrc")?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            }
            // A remote ISRC is never overwritten; one is added only when the remote has none.
            val addIsrc = item.track.isrc.isNullOrBlank() && localIsrc != null

            if (newRefs.isNotEmpty() || addIsrc) {
                refUpdates.add(SharedPlaylistRefUpdate(item.id, newRefs, if (addIsrc) localIsrc else null))
            }

            val remoteOnlyRefs = item.track.refs.filter { ref ->
                val key = SharedTrackMapper.refKey(ref)
                // Refs whose source is "Tangle" are never pulled into the local track.
                !localKeys.contains(key) && !rejectedKeys.contains(key) && ref.source != "Tangle"
            }
            if (remoteOnlyRefs.isNotEmpty()) {
                tangleUpdates[link.trackId] = item.track to remoteOnlyRefs
            }

            // Pulled remote refs are recorded as attached too, so the next change check matches
            // once they are linked locally.
            attachedRefs[item.id] = (localKeys + remoteOnlyRefs.map { SharedTrackMapper.refKey(it) }).toList()
        }

        return SourceComparison(refUpdates, tangleUpdates, attachedRefs, rejectedRefs)
    }

    /**
     * Brings the playlist name and the tag name together: the owner renames the remote
     * playlist after a local rename, otherwise the tag takes the remote name.
     */
    private suspend fun syncPlaylistName(
        tag: Tag,
        localState: SharedPlaylistLocalState,
        state: SharedPlaylistState
    ): SharedPlaylistState {
        val name = tag.name.trim()
        // A blank tag name is never pushed or replaced.
        if (name.isEmpty() || name == state.name) {
            return state
        }
        // The owner pushes the tag name only when it differs from the last recorded local name;
        // otherwise the remote name wins and overwrites the tag.
        if (state.role == SharedPlaylistRole.OWNER && name != localState.name) {
            // If the rename fails, the old state is kept and the tag keeps its new name.
            return platform.renameSharedPlaylist(state.id, name).getOrElse { state }
        }
        trackRepository.updateTag(tag.copy(name = state.name))
        return state
    }

    // Builds shared tracks, keyed by track id, for local rows whose item id is unset or not yet
    // excluded, present in the remote state or already fetched.
    private suspend fun resolveTracks(
        rows: List<SharedPlaylistLocalRow>,
        excludedTrackIds: List<String>,
        state: SharedPlaylistState,
        fetchedRemoteTracks: Set<String>,
    ): Map<Long, SharedTrack> {
        val excluded = excludedTrackIds.toSet()
        val remoteIds = state.items.map { it.id }.toSet()

        // A row with an item id survives only if that id is absent from all three sets, so any one
        // match drops it.
        val filteredRows = rows.filter { row ->
            row.itemId == null ||
                (row.itemId !in excluded &&
                    row.itemId !in remoteIds &&
                    row.itemId !in fetchedRemoteTracks)
        }
        // Distinct means a track shared by several rows is looked up once. Tracks the repository
        // lacks, or the mapper returns null for, are left out.
        val resolvedTracks = filteredRows.map { it.trackId }.distinct().mapNotNull { trackId ->
            trackRepository.getTrackById(trackId)?.let { track ->
                val syncId = trackRepository.getTrackSyncId(trackId)
                SharedTrackMapper.toSharedTrack(track, syncId)?.let { sharedTrack ->
                    trackId to sharedTrack
                }
            }
        }
        // Keys are unique because of the distinct above, so none are overwritten.
        return resolvedTracks.toMap()
    }

    private suspend fun syncTagPlaylist(
        tag: Tag,
        snapshot: List<SnapshotItem>,
        localRows: List<SharedPlaylistLocalRow>,
        baseIds: List<String>,
        remoteState: SharedPlaylistState,
        changedIds: MutableSet<Long>,
        preferRemote: Boolean,
    ): List<String>? {
        // --- Phase 1: Three-way merge ---
        val iterationPlan =
            SharedPlaylistSync
                .mergeItems(
                    rows = localRows,
                    baseIds = baseIds,
                    items = remoteState.items,
                    excluded = remoteState.removedItemIds.toSet(),
                    reorder = !preferRemote,
                ).toMutableList()

        // --- Phase 2: Materialize remote-only items ---
        // Materialize the track of each remote item. If a local item without an item id already holds
        // that track, merge the two entries of the iteration plan instead of adding the track again.
        val addedItemIds = mutableMapOf<String, Long>() // remote playlist item id → track id
        // Track ids already held by local items that carry an item id. A remote item whose track
        // is in this set gets no add request.
        val toAddFile =
            iterationPlan
                .filterIsInstance<ItemRef.Local>()
                .filter { it.itemId != null }
                .map { localRows[it.rowIndex].trackId }
                .toMutableSet()
        // The plan changes inside this loop. A remote entry can take over a local row, and that
        // local entry is removed after the loop.
        val absorbedIndices = mutableSetOf<Int>()
        for ((iterationIndex, ref) in iterationPlan.withIndex()) {
            if (ref !is ItemRef.Remote) continue

            // A remote item whose track cannot be materialized keeps its plan entry. No current
            // row matches it in phase 4, so it is dropped from the written order.
            val trackId = trackSyncer.resolveTrackId(track = ref.item.track) ?: continue

            // Only a local entry without an item id can absorb the remote item, and the first such
            // entry with the same track wins.
            val deduplicatedItemIndex =
                iterationPlan.indices.firstOrNull { index ->
                    val entry = iterationPlan[index]
                    index !in absorbedIndices &&
                        entry is ItemRef.Local && entry.itemId == null && localRows[entry.rowIndex].trackId == trackId
                } ?: -1
            if (deduplicatedItemIndex != -1) {
                // The merged entry keeps the remote item's position in the plan but points at the
                // local row.
                iterationPlan[iterationIndex] = ItemRef.Local(
                    rowIndex = (iterationPlan[deduplicatedItemIndex] as ItemRef.Local).rowIndex,
                    itemId = ref.item.id,
                )
                absorbedIndices.add(deduplicatedItemIndex)
                toAddFile.add(trackId)
            } else {
                // add returns false when the track is already present, so a second remote item
                // with the same track gets no second add request.
                if (toAddFile.add(trackId)) {
                    addedItemIds[ref.item.id] = trackId
                }
            }
        }
        absorbedIndices.sortedDescending().forEach { iterationPlan.removeAt(it) }

        val playlistItems =
            remoteState.items.filter { addedItemIds.containsKey(it.id) }
        if (playlistItems.isNotEmpty()) {
            val request =
                playlistItems.map {
                    TrackAddToTagRequest(
                        trackId = addedItemIds.getValue(it.id),
                        trackIdAtSource = null,
                        addedAt = Instant.fromEpochMilliseconds(it.addedAtMs),
                        playlistItemIdAtSource = it.id,
                    )
                }
            val addResult =
                trackRepository.addTagToTracks(
                    tracks = request,
                    tag = tag,
                )

            // If this fails, still complete the sync.
            if (addResult is Either.Left) {
                logger.warn(tag = "SharedPlaylistSyncer") {
                    addFailureMessage(playlistItems.map { it.track }, tag)
                }
            }
        }

        // --- Phase 3: Check exit condition (list didn't change locally during sync) ---
        // Read current snapshot of playlist.
        //
        // The snapshot holds positions with and without a track, so those without a trackId are
        // filtered out for the comparisons.
        val currentPositions = trackRepository.getPlaylistPositionsForTag(tag = tag)
        val currentShared = currentPositions.filter { it.trackId != null }
        // Compare current snapshot with the local snapshot we captured at sync start.
        // Newly added remote items are left out of the comparison.
        val currentTriples =
            currentShared
                .filter {
                    // Rows added in phase 2 were not in the snapshot, so including them would
                    // always fail the comparison.
                    it.playlistItemIdAtSource !in addedItemIds.keys
                }.map { snapshotIdentity(it) }
        val snapshotTriples = snapshot.map { snapshotIdentity(it) }
        // Any local edit since the snapshot ends the sync with null before anything is written.
        if (currentTriples != snapshotTriples) {
            logger.info(tag = "SharedPlaylistSyncer") {
                listChangedLocallyMessage(tag)
            }
            return null
        }

        // --- Phase 4: Write playlist ---
        val currentByItemId =
            currentShared.filter { it.playlistItemIdAtSource != null }.associateBy { it.playlistItemIdAtSource }
        // Local entries are read from the snapshot by row index, and remote entries from the rows
        // just read. Entries with no matching row drop out.
        val finalRows =
            iterationPlan.mapNotNull { ref ->
                when (ref) {
                    is ItemRef.Local ->
                        snapshot.getOrNull(ref.rowIndex)?.copy(playlistItemIdAtSource = ref.itemId)
                    is ItemRef.Remote ->
                        currentByItemId[ref.item.id]
                }
            }

        // NOTE: Only (sourceTrackId, item id) pairs are compared, not whole playlist items.
        val finalKeys = finalRows.map { it.sourceTrackId to it.playlistItemIdAtSource }
        val currentKeys = currentShared.map { it.sourceTrackId to it.playlistItemIdAtSource }
        // This is list equality, so a pure reorder also counts as changed.
        val playlistChanged = finalKeys != currentKeys

        // Remotely-added tracks always count as changed.
        changedIds.addAll(addedItemIds.values)

        // An unchanged order is not rewritten.
        if (playlistChanged) {
            // Write the final order, with the first field of each row blanked.
            trackRepository.replacePlaylistPositions(
                tag = tag,
                source = tangleSource,
                items = finalRows.map { it.copy(idAtSource = "") },
            )

            // Mark the tracks whose source track ids the differ reports.
            val stillPresentTrackIds =
                ListDiffer
                    .diffElements(
                        current = currentShared.mapNotNull { it.sourceTrackId },
                        target = finalRows.mapNotNull { it.sourceTrackId }
                    )
            for (row in finalRows) {
                if (row.sourceTrackId in stillPresentTrackIds) {
                    row.trackId?.let { changedIds.add(it) }
                }
            }
        }

        // --- Phase 5: Capture item IDs ---
        return finalRows.mapNotNull { it.playlistItemIdAtSource }.filter { id ->
            remoteState.items.any { it.id == id }
        }
    }

    private val itemLocks: MutableMap<String, Mutex> = mutableMapOf()

    private val syncMutex = Mutex()

    private suspend fun buildPlaylistItems(tag: Tag, state: SharedPlaylistLocalState): Pair<List<SharedPlaylistLocalRow>, Map<Long, Int>> {
        /** trackId → itemId from the baseline. */
        val itemIdByTrackId = state.baseTrackIds.entries.associate { (itemId, trackId) ->
            trackId.toLong() to itemId
        }

        return if (tag.capabilities.hasOrder) {
            // Ordered tags: resolve the playlist's current track order against the baseline rows.
            val trackIds = trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }
            val occurrences = TrackPicker.pickTracks(trackIds, state.baseRowTrackIds, state.representativeCopies)
            val localRows = occurrences.order.map { SharedPlaylistLocalRow(it, itemIdByTrackId[it]) }
            Pair(localRows, occurrences.occurrence)
        } else {
            // Unordered tags: one row per track, sorted by its rank in the baseline item order.
            val baseRank = state.baseItemIds.withIndex().associate { (i, id) -> id to i }
            val localOrder = trackRepository.getAllTracksByTag(tag).first()
                .map { SharedPlaylistLocalRow(it.trackId, itemIdByTrackId[it.trackId]) }
                .distinctBy { it.trackId }
                .sortedWith(RankComparator(baseRank))
            // Unordered tags have no per-row baseline rank, so the rank map is empty.
            Pair(localOrder, emptyMap())
        }
    }

    /**
     * Merges the local and remote item orders, resolves each merged item to a local track and
     * realigns this tag's tracks to the merged order — additions and removals.
     * Returns itemId → trackId for the merged items, or null if the tag's tracks changed since
     * localOrder was read.
     */
    private suspend fun syncPlaylistItems(
        tag: Tag,
        localOrder: List<SharedPlaylistLocalRow>,
        baseItemIds: List<String>,
        remote: SharedPlaylistState,
        addedLocally: MutableSet<Long>,
        migrating: Boolean,
    ): Map<String, Long>? {
        // Re-read the tag's tracks just before matching: if they no longer match localOrder,
        // the tag changed during sync, so skip this cycle.
        val currentTrackIds = if (tag.capabilities.hasOrder) {
            trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }.toSet()
        } else {
            trackRepository.getAllTracksByTag(tag).first().map { it.trackId }.toSet()
        }
        // Set comparison, so a reorder or a repeated track with the same membership doesn't count
        // as a change. Only an added or missing trackId skips the cycle.
        if (currentTrackIds != localOrder.map { it.trackId }.toSet()) {
            logger.info("SharedPlaylistSyncer") { tagChangedLocallyMessage(tag) }
            return null
        }
        // --- Pull: merge local + remote into one order, then realign this tag to it. ---
        val merged = SharedPlaylistSync.mergeItems(localOrder, baseItemIds, remote.items, remote.removedItemIds.toSet(), migrating)

        // Resolve each merged entry to a local trackId; a remote item is materialized from its
        // shared track.
        val itemToTrack = mutableMapOf<String, Long>()   // itemId → trackId
        val assignedIds = mutableSetOf<Long>()           // trackIds present in the merged order
        merged.forEach { ref ->
            when (ref) {
                is ItemRef.Local -> {
                    val trackId = localOrder[ref.rowIndex].trackId
                    assignedIds += trackId
                    // A local row without an itemId still counts as present, so it is not removed,
                    // but it gets no entry in the returned map.
                    ref.itemId?.let { itemToTrack[it] = trackId }
                }
                is ItemRef.Remote -> {
                    // A remote item that materializes to null is left out of both itemToTrack and
                    // assignedIds, so it is neither added to the tag nor mapped.
                    trackSyncer.resolveTrackId(ref.item.track)?.let { trackId ->
                        assignedIds += trackId
                        itemToTrack[ref.item.id] = trackId
                    }
                }
            }
        }
        // Built from localOrder rather than the stored baseline, so the removal below covers
        // tracks present locally now but absent from the merged order.
        val baseTrackIds = localOrder.map { it.trackId }.toSet()

        // Tracks in the merged order that weren't in the base: record them and add them to the tag.
        val addedTracks = assignedIds - baseTrackIds
        // Recorded even when the add below fails, since a failed add is only logged.
        addedLocally.addAll(addedTracks)
        if (addedTracks.isNotEmpty()) {
            val result = trackRepository.addTagToTracks(addedTracks.map { TrackAddToTagRequest(it, null) }, tag)
            if (result is Either.Left) {
                logger.warn("SharedPlaylistSyncer") { "Failed to add ${addedTracks.size} track(s) to tag $tag" }
            }
        }
        // Anything that was in the base but isn't in the merged order was removed remotely — drop it
        // from the tag.
        val removedTracks = baseTrackIds - assignedIds
        if (removedTracks.isNotEmpty()) {
            trackRepository.removeTagFromTracks(removedTracks.toList(), tag)
        }

        return itemToTrack
    }

    /** A local source comparison: what to push, what to fetch, and what a
     *  completed attach pass leaves attached versus edits rejected. */
    private data class SourceComparison(
        val outgoing: List<SharedPlaylistRefUpdate>,
        val incoming: Map<Long, Pair<SharedTrack, List<SharedTrackRef>>>,
        val attachedAfter: Map<String, List<String>>,
        val rejected: Map<String, List<String>>,
    )

    /** Find or create the local tag backing a new shared list. */
    private suspend fun getOrCreateTag(
        remotePlaylistId: String,
        name: String,
        listKind: SharedListKind,
    ): Tag? {
        /**
         * An existing tag under the same remote id and tangle source is reused, so repeated calls
         * for one list do not create duplicates.
         */
        trackRepository.getTag(remotePlaylistId, tangle)?.let { return it }

        /**
         * Every kind other than TAG is stored as a playlist.
         */
        val isTag = listKind == SharedListKind.TAG

        val newTag = Tag(
            source = TagSource.Active(tangle, remotePlaylistId),
            name = name,
            type = if (isTag) TagType.Tag else TagType.Playlist,
            comments = null,
            platformListKind = if (isTag) PlatformListKinds.tangleTag
            else PlatformListKinds.tanglePlaylist,
        )

        /**
         * A creation failure is logged and returned as null rather than thrown, so callers must
         * handle null.
         */
        return when (val result = trackRepository.createTag(newTag)) {
            is Either.Right -> result.value
            is Either.Left -> {
                logger.warn(TAG) { localCopyFailureMessage(remotePlaylistId) }
                null
            }
        }
    }

    /** Classify a push failure: codes meaning the list is gone map to Gone;
     *  anything else is reported as Failed. */
    private fun classifyFailure(error: Throwable): SyncOutcome =
        if (error is SharedPlaylistException && error.code in FAILURE_REASONS)

            SyncOutcome.Gone

        else

            SyncOutcome.Failed(error)

    /**
     * The shared lock guards the map, so concurrent callers for the same list id get the same
     * Mutex instead of racing to create two.
     */
    private suspend fun mutexFor(remotePlaylistId: String): Mutex =
        lock.withLock { mutexes.getOrPut(remotePlaylistId) { Mutex() } }

    sealed interface SyncOutcome {
        data object Retry : SyncOutcome
        data object Updated : SyncOutcome
        data class Failed(val cause: Throwable) : SyncOutcome
        data object Gone : SyncOutcome
    }
}

/** Source of the tags this syncer creates: the local Tangle source. */
fun defaultTangle(): Source.Tangle = SharedPlaylistSyncer.UNKNOWN_SOURCE
