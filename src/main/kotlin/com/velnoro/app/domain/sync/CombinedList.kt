package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.live.LiveSyncJournal
import com.velnoro.domain.sync.live.SyncRunKind
import com.velnoro.domain.sync.live.LiveSyncState3
import com.velnoro.domain.sync.review.IgnoredSyncChangeStore
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.ListWriteSupport
import com.velnoro.domain.sync.review.LocalListChanges
import com.velnoro.domain.sync.review.SyncReviewPlanner
import com.velnoro.domain.sync.review.ReviewedChangesCache
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.combined.CombinedListSyncer
import com.velnoro.p3.domain.sync.combined.MemberMerger
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.p3.domain.sync.merge.PlaylistMerger
import com.velnoro.p3.domain.sync.review.applyChanges
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex

/**
 * The sync of one [SyncBackend] with the library: fetches the backend's lists, writes their
 * changes into the library and keeps the last synced snapshot of each list.
 */
class CombinedList(
    private val tagSnapshotStore: TagSnapshotStore,
    private val tagSnapshotBuilder: TagSnapshotBuilder,
    private val backend: SyncBackend,
    private val trackProcessor: TrackSyncProcessor,
    private val trackRepository: TrackRepository,
    private val syncStore: SyncStore,
    private val topics: TopicObserver,
    private val playlistMerger: PlaylistMerger,
    private val preferences: PreferencesRepository,
    private val liveSyncState: LiveSyncState3,
    private val liveSyncJournal: LiveSyncJournal,
    private val ignoredChangeStore: IgnoredSyncChangeStore,
    private val reviewedChangesCache: ReviewedChangesCache,
    private val listSyncer: CombinedListSyncer,
) {
    /** Held by a combined-list sync while it writes through this backend. */
    private val lock = Mutex()

    /** Why the sync through this backend runs: the sync of a revert ([eventsWith]) journals nothing. */
    @Volatile
    private var runKind = SyncRunKind.Manual

    /** The backend for the sync's own writes to the platform: each is recorded in the live-sync journal. */
    private val journaled: SyncBackend = liveSyncJournal.withRunKind(backend) { runKind }

    fun supports(type: SourceType): Boolean = backend.supports(type)

    fun backend(): SyncBackend = backend

    fun provider(): SyncBackend = backend

    fun getTrackSyncProcessor(): TrackSyncProcessor = trackProcessor

    fun repositoryOf(): TrackRepository = trackRepository

    fun describe(source: Source): String = "Syncing ${source.displayName}"

    suspend fun acquire() = lock.lock()

    fun release() = lock.unlock()

    /** Takes the lock when no sync holds it; false while this backend is syncing. */
    fun isOpen(): Boolean = lock.tryLock()

    /**
     * The review of [left], a list of [origin], in a combined-list merge: the changes ignored for the
     * source type, the list's write support, the platform reach of its tracks without a platform id
     * (keyed by their "~" ids) and the tracks the platform read couldn't import.
     */
    suspend fun buildPlan(
        origin: Source,
        left: Tag,
        leftSnapshot: TagSnapshot,
        rightSnapshot: TagSnapshot,
        platformSnapshots: PlatformSnapshotBundle,
    ): Pair<SyncReviewPlanner, ListSyncContext> {
        val trackIds = leftSnapshot.items.filter { !it.hasPlatformId }.mapNotNull { it.trackId }.distinct()
        val reach = backend.checkReach(trackIds).mapKeys { (trackId, _) -> "~$trackId" }
        val planner = SyncReviewPlanner(origin.type, ignoredChangeStore.getBySourceType(origin.type))
        return planner to ListSyncContext(
            tagIdAtSource = left.source.id,
            writes = ListWriteSupport.forSource(origin, left),
            crossSourceReach = reach,
            notImportable = platformSnapshots.notImportableKeys,
        )
    }

    /** Every list of the backend. */
    fun syncEvents(): Flow<SyncEvent> = syncTags(null)

    /** The backend's tags (its loaded identifiers). */
    fun tagEvents(): Flow<SyncEvent> = flow { emitAll(syncTags(backend.loadIdentifiers())) }

    /** The backend's playlists: every identifier it loads or lists. */
    fun playlistEvents(): Flow<SyncEvent> =
        flow { emitAll(syncTags(backend.loadIdentifiers() + backend.listIdentifiers())) }

    /** The backend's track lists (its listed identifiers). */
    fun listEvents(): Flow<SyncEvent> = flow { emitAll(syncTags(backend.listIdentifiers())) }

    fun eventsNamed(name: String): Flow<SyncEvent> = syncTags(setOf(name))

    fun tagEventsNamed(name: String): Flow<SyncEvent> = flow {
        val ids = backend.resolveIdentifiers(listOf(name)).ifEmpty { setOf(name) }
        emitAll(syncTags(ids))
    }

    fun eventsWith(action: suspend (SyncBackend) -> String): Flow<SyncEvent> = flow {
        runKind = SyncRunKind.Revert
        try {
            TagSyncFlow(action, this@CombinedList)(this)
        } finally {
            runKind = SyncRunKind.Manual
        }
    }

    /**
     * Fetches the lists [ids] (all when null) from the backend and writes each into the library:
     * the changes between the library's list and the fetched one are applied, then the fetched
     * snapshot is stored as the last synced state.
     */
    fun syncTags(ids: Set<String>?): Flow<SyncEvent> = flow {
        val source = backend.loadSource() ?: return@flow
        val title = "Syncing ${source.displayName}"
        emit(SyncEvent.InProgress(source, title, currentActivity = "Fetching lists"))
        val errors = mutableListOf<String>()
        var synced = 0
        var progress = 0
        val tagsById = mutableMapOf<String, PlatformSnapshotBundle>()
        val mergeChanges = Ref.ObjectRef<List<FolderMergeChange>>().apply { element = emptyList() }
        val folders = Ref.ObjectRef<List<LibraryFolder>>().apply { element = emptyList() }
        val visibility = Ref.ObjectRef<List<PendingSourceVisibilityUpdate>>().apply { element = emptyList() }
        val failureDetails = Ref.ObjectRef<String>().apply { element = "" }
        val done = linkedSetOf<String>()
        // Lists created, deleted or renamed in the library since the last sync go to the platform
        // first; their failures are reported with the result.
        val pendingTags = trackRepository.getAllTags().getOrNull().orEmpty().filter { tag ->
            tag.source.source.id == source.id && tag.source.source.type == source.type &&
                (tag.source is TagSource.PendingCreation || tag.source is TagSource.PendingDeletion ||
                    tag.source is TagSource.PendingRename) &&
                (ids == null || tag.source.id in ids)
        }
        if (pendingTags.isNotEmpty()) {
            val snapshots = pendingTags.associate { it.source.id to tagSnapshotBuilder.getTagSnapshot(it.source.id, source) }
            SyncProcessorHelpers.processSourceTags(
                source, snapshots.keys, snapshots, journaled, trackRepository, tagSnapshotStore, null, errors,
            )
        }
        val collector = SyncEventCollector<Unit>(
            onProgress = { update ->
                progress = update.current ?: progress
                emit(
                    SyncEvent.InProgress(
                        source, title, currentActivity = update.message, progressCount = progress,
                        totalCount = update.total, completedTagIds = done.toSet(),
                    )
                )
            },
            onTracks = SourceTagsSaveLambda(this@CombinedList, source),
            tagsById = tagsById,
            onTag = { bundle ->
                val id = bundle.snapshot.tagIdAtSource
                if (id !in done) {
                    mergeIntoLibrary(source, bundle)
                    done += id
                    synced++
                }
                true
            },
            mergeChanges = mergeChanges,
            folders = folders,
            onTagCount = null,
            pendingVisibilityUpdates = visibility,
            errors = errors,
            source = source,
            failureDetails = failureDetails,
        )
        try {
            val updates = if (ids == null) backend.observeChanges(null) else backend.observeFiltered(ids)
            updates.collect(collector)
        } catch (e: FetchStoppedException) {
            emit(SyncEvent.Failed.Generic(source, "Sync failed", errors.joinToString("; "), failureDetails.element))
            return@flow
        } catch (e: FetchAbortedException) {
            emit(SyncEvent.Failed.Unauthorized(source, "Re-authentication required", e.message.orEmpty()))
            return@flow
        }
        // A list of the last sync that the platform no longer returns was deleted there: it leaves the
        // library, and the journal keeps it so that it can be undone.
        names(source).filter { (ids == null || it in ids) && it !in done }.forEach { id ->
            trackRepository.getTag(id, source)?.let { tag ->
                liveSyncJournal.journalIncomingDelete(tag, tagSnapshotBuilder.getTagSnapshot(id, source)?.snapshot, runKind)
            }
            SyncProcessorHelpers.completeDeletion(id, source, null, null, trackRepository, tagSnapshotStore)
        }
        if (folders.element.isNotEmpty()) {
            trackRepository.replaceLibraryFolders(source, folders.element)
        }
        backend.stampPendingAddedAts(ids)
        // Tracks whose lists all dropped them in this sync leave the library (or lose this source).
        trackProcessor.cleanupSourceLocked(source)
        emit(SyncEvent.Completed(source, title, (listOf("Synced $synced lists") + errors).joinToString("; ")))
    }

    /**
     * Merges the platform's list [bundle] with the library's list and the snapshot of their last
     * sync, so that the changes made on either side since then are both kept, while the changes the
     * review holds (see [buildPlan]) stay on their own side only. The library gets the merged list
     * with its held changes, the platform the merged list with its held changes (tracks without a
     * platform id once the backend resolved them), and the merged list becomes the last synced
     * state, so held changes show as held again at the next sync. When the platform refuses the
     * changes the last synced state stays, and the next sync merges them again.
     */
    private suspend fun mergeIntoLibrary(source: Source, bundle: PlatformSnapshotBundle) {
        val id = bundle.snapshot.tagIdAtSource
        val tag = bundle.pendingTag
        val hasOrder = tag.capabilities.hasOrder
        val empty = TagSnapshot(source, id, emptyList())
        val local = tagSnapshotBuilder.getTagSnapshot(id, source)?.snapshot
        val base = tagSnapshotStore.fetchSnapshot(source, id)
        val (planner, context) = buildPlan(source, tag, local ?: empty, bundle.snapshot, bundle)
        val result = SyncProcessorHelpers.mergeSnapshots(
            source, id, base, bundle.snapshot, local, hasOrder = hasOrder, reviewer = planner, options = context,
        )
        val merged = result.target ?: bundle.snapshot
        val localTarget = applyChanges(merged, result.held.tangle, local)
        // What the platform changes in the library is journaled, so that it can be undone.
        if (local != null) {
            val oldName = trackRepository.getTag(id, source)?.name ?: tag.name
            liveSyncJournal.journalIncomingRename(tag, local, oldName, localTarget, tag.name, runKind)
        }
        trackProcessor.applyOps(
            sourceTagForChanges = source,
            tagIdAtSource = id,
            changes = SnapshotDiffer.diff(local ?: empty, localTarget, hasOrder),
            tag = tag,
            tracks = bundle.pendingTracks,
            keepPositionsInMemory = true,
        )
        val unresolved = merged.items.filter { !it.hasPlatformId }.mapNotNull { it.trackId }.distinct()
        val platformIds = if (unresolved.isEmpty()) emptyMap() else backend.loadTagNames(unresolved)
        val resolved = merged.copy(
            items = merged.items.map { item ->
                val platformId = item.trackId?.let { platformIds[it] }
                if (platformId != null && !item.hasPlatformId) item.copy(idAtSource = platformId) else item
            },
        )
        val diff = SnapshotDiffer.diff(bundle.snapshot, applyChanges(resolved, result.held.platform, bundle.snapshot), hasOrder)
        // Items the platform has no id for can't be sent; they stay local-only in the saved state.
        val push = diff.copy(adds = diff.adds.filter { it.idAtSource.isNotBlank() && !it.idAtSource.startsWith("~") })
        if (push.adds.isNotEmpty() || push.removes.isNotEmpty() || push.moves.isNotEmpty()) {
            try {
                journaled.applyOpsForTag(tag, push, bundle.snapshot)
            } catch (e: Exception) {
                if (e is kotlin.coroutines.cancellation.CancellationException) throw e
                backend.syncLogger.warn("CombinedList") { "Couldn't send the changes of ${tag.name} to ${source.displayName}: ${e.message}" }
                return
            }
        }
        tagSnapshotStore.saveSnapshot(source, id, resolved.copy(tagName = tag.name))
    }

    /** Applies the difference between the library's list and [bundle] to the library. */
    private suspend fun writeToLibrary(source: Source, bundle: PlatformSnapshotBundle) {
        val id = bundle.snapshot.tagIdAtSource
        val local = tagSnapshotBuilder.getTagSnapshot(id, source)?.snapshot
            ?: TagSnapshot(source, id, emptyList())
        val changes = SnapshotDiffer.diff(local, bundle.snapshot)
        trackProcessor.applyOps(
            sourceTagForChanges = source,
            tagIdAtSource = id,
            changes = changes,
            tag = bundle.pendingTag,
            tracks = bundle.pendingTracks,
            keepPositionsInMemory = true,
        )
        tagSnapshotStore.saveSnapshot(source, id, bundle.snapshot)
    }

    /**
     * Writes a combined list's merged [snapshot] to this backend and to the library, then stores
     * it as the last synced state of the member's list.
     */
    suspend fun applyTo(member: MemberMerger.MemberMerge, bundle: PlatformSnapshotBundle, snapshot: TagSnapshot) {
        val remote = SnapshotDiffer.diff(bundle.snapshot, snapshot)
        if (remote.adds.isNotEmpty() || remote.removes.isNotEmpty() || remote.moves.isNotEmpty() || remote.updates.isNotEmpty()) {
            journaled.applyOpsForTag(member.tag, remote, bundle.snapshot)
        }
        writeToLibrary(member.source, bundle.copy(snapshot = snapshot))
    }

    /** Item counts of the stored lists of [source], by list id; only positive counts. */
    suspend fun tagCounts(source: Source): Map<String, Int>? {
        val counts = mutableMapOf<String, Int>()
        val keep = TagCountCollector(counts)
        names(source).forEach { name -> keep(name, countFor(source, name) ?: 0) }
        return counts
    }

    /** [tagCounts] of the backend's track lists alone. */
    suspend fun listCounts(source: Source): Map<String, Int>? {
        val lists = backend.listIdentifiers()
        return tagCounts(source)?.filterKeys { it in lists }
    }

    suspend fun countFor(source: Source, name: String): Int? =
        tagSnapshotStore.fetchSnapshot(source, name)?.items?.size

    suspend fun containsName(source: Source, name: String): Boolean = name in names(source)

    suspend fun names(source: Source): Set<String> = tagSnapshotStore.listTagNames(source)

    suspend fun forEachName(source: Source, names: Collection<String>, action: suspend (String, Int) -> Unit) {
        names.forEach { action(it, countFor(source, it) ?: 0) }
    }

    /**
     * Lists of [names] whose library content differs from the snapshot of their last sync; only
     * lists in [lastSync] when it is given.
     */
    fun localChanges(source: Source, lastSync: Set<String>?, names: List<String>): Flow<LocalListChanges> = flow {
        for (name in names) {
            if (lastSync != null && name !in lastSync) continue
            val base = tagSnapshotStore.fetchSnapshot(source, name) ?: continue
            val local = tagSnapshotBuilder.getTagSnapshot(name, source)?.snapshot ?: continue
            // A list without an order can only gain or lose items.
            val ordered = trackRepository.getTag(name, source)?.capabilities?.hasOrder == true
            val changes = SnapshotDiffer.diff(base, local, includeMoves = ordered)
            if (changes.adds.isNotEmpty() || changes.removes.isNotEmpty() || changes.moves.isNotEmpty()) {
                emit(LocalListChanges(name, null))
            }
        }
    }

    /** Stops a fetch early; the events collected so far stay. */
    internal class FetchStoppedException : Exception("Fetch stopped")

    /** Ends a fetch that the backend refused for want of authorisation. */
    internal class FetchAbortedException(message: String) : Exception(message)

    /**
     * Routes the events of one source fetch to the given handlers and holders.
     * A failed fetch records its message in [errors] and stops the sync; so does
     * a tag that [onTag] rejects.
     */
    internal class SyncEventCollector<T>(
        private val onProgress: suspend (SyncUpdate.Progress) -> Unit,
        private val onTracks: (suspend (List<SourcedTrack>) -> Unit)?,
        private val tagsById: MutableMap<String, PlatformSnapshotBundle>,
        private val onTag: suspend (PlatformSnapshotBundle) -> Boolean,
        private val mergeChanges: Ref.ObjectRef<List<FolderMergeChange>>,
        private val folders: Ref.ObjectRef<List<LibraryFolder>>,
        private val onTagCount: ((Int) -> Unit)?,
        private val pendingVisibilityUpdates: Ref.ObjectRef<List<PendingSourceVisibilityUpdate>>,
        private val errors: MutableList<String>,
        private val source: Source,
        private val failureDetails: Ref.ObjectRef<String>,
    ) : FlowCollector<SyncUpdate> {
        override suspend fun emit(value: SyncUpdate) {
            when (value) {
                is SyncUpdate.Progress -> onProgress(value)
                is SyncUpdate.Tracks -> onTracks?.invoke(value.tracks)
                is SyncUpdate.Bundle -> {
                    // The entry is stored before onTag decides, so a rejected tag stays in
                    // tagsById; a repeated id replaces the earlier entry.
                    tagsById[value.bundle.pendingTag.source.id] = value.bundle
                    if (!onTag(value.bundle)) {
                        throw FetchStoppedException()
                    }
                }
                is SyncUpdate.Success -> {
                    // These holders are set before any entry is checked, so they keep the
                    // completed values even when a tag below stops the sync.
                    mergeChanges.element = value.folderChanges
                    folders.element = value.newFolders
                    // The count covers every entry, including any after one that onTag rejects.
                    onTagCount?.invoke(value.bundles.size)
                    pendingVisibilityUpdates.element = value.pendingVisibilityUpdates
                    for (entry in value.bundles) {
                        tagsById[entry.pendingTag.source.id] = entry
                        if (!onTag(entry)) {
                            throw FetchStoppedException()
                        }
                    }
                }
                is SyncUpdate.Error -> {
                    errors.add("Error fetching from ${source.type.name}: ${value.message}")
                    // Details are kept beside the message so the caller can read both after the
                    // stop.
                    failureDetails.element = value.errorCode ?: value.message
                    throw FetchStoppedException()
                }
                is SyncUpdate.Unauthorized -> throw FetchAbortedException(value.message)
            }
        }
    }

    /** Keeps only positive counts. */
    internal class TagCountCollector(
        private val counts: MutableMap<String, Int>,
    ) : suspend (String, Int) -> Unit {
        override suspend fun invoke(tagId: String, count: Int) {
            // A zero or negative count leaves any earlier value for that id unchanged.
            if (count > 0) {
                counts[tagId] = count
            }
        }
    }

    /** Resolves a single tag id from the provider and emits the sync of that tag alone. */
    internal class TagSyncFlow(
        private val resolveTagId: suspend (SyncBackend) -> String,
        private val owner: CombinedList,
    ) : suspend (FlowCollector<SyncEvent>) -> Unit {
        override suspend fun invoke(collector: FlowCollector<SyncEvent>) {
            // The provider is looked up on each call, so each collection resolves the id afresh.
            val tagId = resolveTagId(owner.provider())
            collector.emitAll(owner.syncTags(setOf(tagId)))
        }
    }
}
