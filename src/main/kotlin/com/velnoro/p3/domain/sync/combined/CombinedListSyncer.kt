package com.velnoro.p3.domain.sync.combined

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBundle
import com.velnoro.app.domain.sync.ListChangedException
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.p3.platform.sync.SyncEvent
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import com.velnoro.djlibrary.domain.core.R
import com.velnoro.app.domain.sync.SyncProcessorHelpers
import com.velnoro.app.domain.sync.SyncProcessorHelpers.LookupResult
import com.velnoro.p3.domain.sync.combined.MemberMerger.PlatformFetch
import com.velnoro.domain.sync.live.HeldListException
import com.velnoro.djlibrary.domain.core.SourceInfoRepository
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.SyncReviewPlanner
import kotlin.Pair

/**
 * Syncer for virtual combined lists.
 *
 * Owns the combined list bookkeeping ([cache]), the in-memory record of source ids
 * touched per source, the link-group resolution a combined-list sync needs, and the
 * shared-tag write coordination ([runLocked]).
 */
class CombinedListSyncer(
    private val repository: SourceRepository,
    private val foreignMembersByListName: () -> List<CombinedList>,
    private val trackRepository: TrackRepository,
    private val tagSnapshotStore: TagSnapshotStore,
    private val tagSnapshotBuilder: TagSnapshotBuilder,
    private val memberMerger: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
    private val sourceInfoRepository: SourceInfoRepository,
) {
    private val sourceMutex = Mutex()

    /** A [tag] to sync, with the platform snapshot already fetched for it ([extra]), if any. */
    private class PendingTag (
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null,
    )

    // In-memory index: source id -> ids of the tag sources recorded for it.
    private val cachedSourceIds: MutableMap<Long, MutableSet<String>> = mutableMapOf()
    private val tagMutex = Mutex()
    private val linkResolver: PlaylistSyncer = PlaylistSyncer(trackRepository, tagSnapshotBuilder, logger)

    /**
     * Returns the source ids recorded in memory for `source` and clears them.
     * The record is kept in memory only.
     */
    suspend fun takeSourceIds(source: Source): Set<String> = tagMutex.withLock {
        // remove both returns and clears the record, so a second call returns an empty set until
        // indexTag records again. A source with nothing recorded also gives an empty set.
        cachedSourceIds.remove(source.id) ?: emptySet()
    }

    /**
     * Records the tag's source id under the id of the source it belongs to.
     */
    private suspend fun indexTag(tag: Tag): Unit = tagMutex.withLock {
        val key = tag.source.source.id
        val set = cachedSourceIds.getOrPut(key) { mutableSetOf() }
        // Repeated source ids collapse in the set.
        set.add(tag.source.id)
    }

    /**
     * Mutex is not reentrant: a block that calls runLocked again suspends forever. It is separate
     * from tagMutex, so indexTag and takeSourceIds never wait on a running block.
     */
    suspend fun <T> runLocked(block: suspend () -> T): T = sourceMutex.withLock {
        block()
    }

    suspend fun groupTagsByLinkGroup(): Map<Long, List<Tag>> {
        val tags = when (val result = trackRepository.getAllTags()) {
            is Either.Right -> result.value
            is Either.Left -> emptyList()
        }
        return groupByLinkGroup(tags)
    }

    suspend fun hasLinkedTags(linkGroupId: Long): Boolean {
        // Several tags from one source give false. Linking needs tags from at least two different
        // sources.
        return spansMultipleSources(trackRepository.getTagsByLinkGroupId(linkGroupId))
    }

    suspend fun linkedSources(): Set<Source> {
        // Unlinked tags are already dropped here. toSet removes sources that appear in several
        // groups.
        return groupTagsByLinkGroup().values
            .flatten()
            .map { it.source.source }
            .filter { PlatformListCatalog.isSyncSupported(it) }
            .toSet()
    }

    private val syncLock: Mutex = Mutex()

    private val identifiersByGroup: MutableMap<Long, Set<String>> = mutableMapOf()

    private val identifiersLock: Mutex = Mutex()

    /**
     * Builds the member merges for the tags of link group [groupId] that do not come from [source].
     * Pending-deletion tags are skipped, and so are tags whose identifier the owning list still
     * reports. Tangle tags, and tags without another active owning list, merge without platform
     * data; the rest are pushed to their owning list first.
     */
    suspend fun resolveTags(
        combinedList: CombinedList,
        source: Source,
        groupId: Long
    ): List<MemberMerger.MemberMerge> {
        // A tag is dropped only when both the id and the type of its source match [source]; a tag
        // with the same id but another type is kept.
        val tags = trackRepository.getTagsByLinkGroupId(groupId)
            .filter { !(it.source.source.id == source.id && it.source.source.type == source.type) }
            .sortedWith(TagSortComparator())
        val pending = mutableListOf<MemberMerger.MemberMerge>()
        for (tag in tags) {
            if (tag.source is TagSource.PendingDeletion) continue
            // Tangle tags merge locally, without a platform fetch.
            if (tag.source.source is Source.Tangle) {
                // Unlike the other tags, no review hook is passed here.
                pending += memberMerger.mergeTag(tag, MemberMerger.PlatformFetch.Unavailable, null)
                continue
            }
            // A null owner skips the identifier check through the safe calls and lands in the
            // Unavailable branch.
            val owner = findItemFor(tag.source.source)
            val platformFetch = when {
                // The owning list still reports this tag's identifier: nothing to merge.
                owner?.backend()?.loadIdentifiers()?.contains(tag.source.id) == true -> continue

                // No other active owning list to push to: merge without platform data.
                owner == null || owner === combinedList || !isSourceActive(tag.source.source) ->
                    MemberMerger.PlatformFetch.Unavailable

                else -> pushTagToPlatform(owner, tag).let { fetch ->
                    reportPlatformRemovals(
                        tag = tag,
                        fetch = fetch,
                        report = { logRemoval(tag.source.source, tag, it) }
                    )
                }
            }
            // Reached both for tags merged without platform data and for pushed tags, so [owner]
            // may be null here.
            val review = createReviewHook(owner, tag)
            pending += memberMerger.mergeTag(tag, platformFetch, review)
        }
        // Merges keep the comparator order. The list is empty when every tag comes from [source]
        // or is skipped.
        return pending
    }

    

    /**
     * Syncs the local tag of [member] against [platformSnapshot], then writes the
     * freshly built item list into the stored snapshot for the same source.
     * Returns early when the tag, the built snapshot or the stored snapshot is missing.
     */
    suspend fun syncTagSnapshot(
        member: MemberMerger.MemberMerge,
        platformSnapshot: TagSnapshot,
    ) {
        val source = member.source2
        val sourceId = member.sourceId

        // Without a local tag, nothing is synced or saved.
        val localTag = trackRepository.getTag(sourceId, source) ?: return
        val appliedSnapshot = withPlatformIds(source, platformSnapshot)
        // base comes from the member's platform bundle and may be null.
        linkResolver.syncPlaylist(
            localTag,
            appliedSnapshot,
            remoteSnapshot = member.platformBundle?.snapshot,
        )
        // Read only after syncPlaylist has run, so the items reflect the sync. If no snapshot can
        // be built, the stored one is left untouched.
        val actual = tagSnapshotBuilder.getTagSnapshot(sourceId, source)?.snapshot?.items ?: return
        val cachedSnapshot = tagSnapshotStore.fetchSnapshot(source, sourceId) ?: return
        // The copy keeps every stored field except items. Note that fetchSnapshot and saveSnapshot
        // take source before sourceId, unlike getTag.
        tagSnapshotStore.saveSnapshot(source, sourceId, cachedSnapshot.copy(items = actual))
    }

    fun observeCombinedSync(sources: Set<Source>): Flow<SyncEvent> = flow {
        val info = repository.observeSyncable().firstOrNull().orEmpty()
        // A source matches only when both its id and its type are equal.
        val matching = info.filter { item -> sources.any { it.id == item.source.id && it.type == item.source.type } }
        val syncedSources = matching.map { it.source }
        val unauthorised = matching.filter { it.status == SourceStatus.Unauthorised }.map { it.source.id }.toSet()
        val sourceToCombined = syncedSources
            .filter { PlatformListCatalog.isSyncSupported(it) }
            .mapNotNull { s -> findItemFor(s)?.let { s to it } }
            .toMap()
        // Events still carry a source when none of the requested sources matched.
        val primary = syncedSources.firstOrNull() ?: Source.Rekordbox(0)
        val label = "Combined lists sync"
        val errors = mutableListOf<String>()
        val successIds = linkedSetOf<String>()
        var complete = 0
        var total = 0
        val combinedLists = mutableListOf<CombinedList>()
        try {
            // A combined list shared by several sources is acquired once, because distinct removes
            // duplicates.
            sourceToCombined.values.distinct().forEach { combinedList ->
                combinedList.acquire()
                // The list is recorded only after acquire returns, so the finally block never
                // releases a list that was not acquired.
                combinedLists.add(combinedList)
            }
            sourceMutex.withLock {
                val groups = groupTagsByLinkGroup()
                total = groups.values.sumOf { list -> list.size }
                if (total > 0) {
                    emitProgress(total, complete, errors, successIds, primary, label, "Preparing combined lists...")
                }
                for ((linkGroupId, list) in groups) {
                    val name = buildListName(list)
                    emitProgress(total, complete, errors, successIds, primary, label, "Syncing $name")
                    try {
                        successIds.addAll(syncLists(linkGroupId, list, sourceToCombined, errors))
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled sync is not recorded as a
                        // group error and the loop stops.
                        throw e
                    } catch (e: Exception) {
                        logger.errorWithThrowable("CombinedListSyncer", e) {
                            "Combined list $linkGroupId failed: ${e.message}"
                        }
                        errors.add("Error syncing ${name}: ${e.message}")
                    }
                    // Capped at total so the progress ratio never goes past 1.
                    complete = minOf(complete + list.size, total)
                    emitProgress(total, complete, errors, successIds, primary, label, "Synced $name")
                }
            }
        } catch (e: CancellationException) {
            // Sources that were unauthorised are set back to unauthorised before the cancellation propagates.
            syncedSources.filter { unauthorised.contains(it.id) }.forEach { source ->
                repository.updateStatusAndDate(source.id, SourceStatus.Unauthorised, clock.now())
            }
            throw e
        } finally {
            // Lists are released in the reverse order they were acquired, and only those that were
            // added after a successful acquire.
            combinedLists.asReversed().forEach { it.release() }
        }
        val changed = errors.joinToString("; ")
        // Loaded is emitted after the locks are released, even when some groups failed, but never
        // after cancellation.
        emit(SyncEvent.Completed(primary, label, changed))
    }

    private suspend fun FlowCollector<SyncEvent>.emitProgress(
        total: Int,
        complete: Int,
        errors: List<String>,
        successIds: Set<String>,
        source: Source,
        label: String,
        message: String,
    ) {
        // With 3 of 8 items complete, the ratio is 0.375 and progress is 375 out of a maximum of
        // 1000. When total is zero, progress is 0 and maxProgress is null.
        val ratio = if (total > 0) (complete.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
        val progress = (ratio * 1000).roundToInt()
        emit(
            SyncEvent.InProgress(
                source = source,
                title = label,
                message = errors.takeIf { it.isNotEmpty() }?.let { "Errors: ${it.size}" },
                currentActivity = message,
                progressCount = progress,
                totalCount = if (total > 0) 1000 else null,
                completedTagIds = successIds.toSet(),
            )
        )
    }

    /**
     * Syncs the lists of [tags] in [groupId]: merges each pending tag with its
     * members and applies the merged snapshot back to its source list.
     * Problems are added to [errors].
     *
     * Returns the source IDs of the lists that were written successfully.
     */
    private suspend fun syncLists(groupId: Long, tags: List<Tag>, sourceMap: Map<Source, CombinedList>,
                                  errors: MutableList<String>): Set<String> {
        val needsResolve = tags.filter { !isListedOnPlatform(it) }
        val pending = resolveTags(needsResolve, sourceMap, groupId, errors)

        // Build a MemberMerge for each pending tag
        val memberMerges = mutableListOf<MemberMerger.MemberMerge>()
        for (p in pending) {
            val source = p.tag.source.source
            // Tangle sources skip the lookup and the sourceMap check and are merged without a
            // platform snapshot or review hook.
            if (source is Source.Tangle) {
                memberMerges += memberMerger.mergeTag(p.tag, PlatformFetch.Unavailable, null)
                continue
            }
            val entry = sourceMap[source]
            val platformFetch = when {
                // No source list configured for this source
                entry == null -> PlatformFetch.Unavailable
                // Snapshot already fetched while resolving the tag
                p.extra != null -> PlatformFetch.Fetched(p.extra)
                // Known tag: fetch the list to carry platform removals into the merge
                else -> when (val result = SyncProcessorHelpers.lookup(p.tag.source.id, source, entry.backend())) {
                    is LookupResult.Found -> {
                        reportPlatformRemovals(p.tag, PlatformFetch.Fetched(result.bundle)) {
                            message -> logLeftForOwnSync(p, source, message)
                        }.also {
                            // Nothing left to merge from the platform: index the tag directly
                            if (it is PlatformFetch.Unavailable) indexTag(p.tag)
                        }
                    }
                    is LookupResult.Failed -> {
                        // A failed read is recorded but the tag is still merged, without platform
                        // data. Unlike the Missing case, the tag is not indexed here.
                        errors.add("Could not read ${source.displayName} list ${p.tag.name}: ${result.message}")
                        PlatformFetch.Unavailable
                    }
                    // The list was not found on the platform: log it and index the tag
                    is LookupResult.Missing -> {
                        logger.warn("CombinedListSyncer") { notFoundMessage(p, source) }
                        indexTag(p.tag)
                        PlatformFetch.Unavailable
                    }
                }
            }
            // Fall back to looking up the owner when the source isn't in sourceMap
            val owner = entry ?: findItemFor(source)
            memberMerges += memberMerger.mergeTag(p.tag, platformFetch, createReviewHook(owner, p.tag))
        }

        val updatedIds = mutableSetOf<String>()

        /**
         * This runs only after every merge is built, because mergeIntoTarget reads the whole
         * memberMerges list and not just m.
         */
        for (m in memberMerges) {
            if (m.target == null) {
                continue
            }
            val snapshot = memberMerger.mergeIntoTarget(m, memberMerges)
            val list = sourceMap[m.source]
            // No list or platform snapshot to write to: only sync the tag's snapshot
            val bundle = m.platformBundle
            // Merges without a list or bundle never set the source status and never appear in the
            // returned IDs.
            if (list == null || bundle == null) {
                syncTagSnapshot(m, snapshot)
                continue
            }
            try {
                list.applyTo(m, bundle, snapshot)
                // The status becomes Active only after applyTo returns, so a failed write leaves
                // the status and updatedIds untouched.
                repository.updateStatusAndDate(m.source.id, SourceStatus.Active, clock.now())
                updatedIds += m.sourceId
            } catch (e: HeldListException) {
                // The exception's own message is kept without a prefix; a null message is recorded
                // as an empty string.
                errors.add(e.message ?: "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add("Error syncing ${m.source.displayName} list ${m.tag.name}: ${e.message}")
            }
        }
        return updatedIds
    }


    /**
     * Resolves each tag against its source's combined list, attaching a platform snapshot
     * to tags whose id was remapped.
     */
    private suspend fun resolveTags(
        pendingTags: List<Tag>,
        combinedLists: Map<Source, CombinedList>,
        groupId: Long,
        listNames: MutableList<String>,
    ): List<PendingTag> {
        val result = mutableListOf<PendingTag>()

        // Group tags by source
        val groupedBySource = pendingTags.groupBy { it.source.source }
        groupedBySource.forEach { (source, tags) ->
            val combinedList = combinedLists[source]
            if (combinedList == null) {
                // No combined list for this source: pass through tags not pending deletion
                tags.forEach { tag ->
                    if (tag.source !is TagSource.PendingDeletion) {
                        result.add(PendingTag(tag))
                    }
                }
                return@forEach
            }

            // Fetch a snapshot for each tag id
            val tagSnapshots =
                tags.associate { it.source.id to tagSnapshotBuilder.getTagSnapshot(it.source.id, source) }

            // Process source tags; yields the skipped and the remapped ids
            val processResult = SyncProcessorHelpers.processSourceTags(
                source = source,
                sourceIds = tagSnapshots.keys,
                tagSnapshots = tagSnapshots,
                combinedPlayer = combinedList.backend(),
                trackRepository = trackRepository,
                snapshotStore = tagSnapshotStore,
                groupId = groupId,
                listNames = listNames,
            )
            tags.forEach { tag ->
                val sourceId = tag.source.id
                if (sourceId in processResult.handledIds) return@forEach
                // Ids absent from resolvedIds were not remapped, so the tag is looked up under its
                // original id.
                val resolvedId = processResult.idMap[sourceId] ?: sourceId
                // A tag missing from the repository after processing is omitted from the result.
                var updated: Tag = trackRepository.getTag(resolvedId, source) ?: return@forEach
                // Tags that are pending deletion or creation after resolution are dropped here.
                // The no-list branch above drops only pending deletions.
                if (updated.source is TagSource.PendingDeletion) return@forEach
                if (updated.source is TagSource.PendingCreation) return@forEach

                if (sourceId in processResult.idMap) {
                    // The snapshot store takes precedence. The config snapshot is only consulted
                    // when the store has none.
                    val newSnapshot = tagSnapshotStore.fetchSnapshot(source, resolvedId)
                        ?: tagSnapshotBuilder.getTagSnapshot(resolvedId, source)?.snapshot
                    if (newSnapshot != null) {
                        // The snapshot's parentId is overwritten with the resolved id, whichever
                        // store it came from.
                        val fixedSnapshot = newSnapshot.copy(tagIdAtSource = resolvedId)
                        result.add(PendingTag(updated, PlatformSnapshotBundle(fixedSnapshot, updated)))
                        // A remapped tag with no snapshot in either store falls through and is
                        // added without one.
                        return@forEach
                    }
                }

                result.add(PendingTag(updated))
            }
        }
        return result
    }

    /**
     * Reports how many matched tracks the fetched platform snapshot would remove. When any would
     * be removed, the fetch is treated as unavailable.
     */
    private suspend fun reportPlatformRemovals(
        tag: Tag,
        fetch: MemberMerger.PlatformFetch,
        report: (String) -> Unit
    ): MemberMerger.PlatformFetch {
        /**
         * Only a fetched result that has both a bundle and a snapshot is checked; anything else is
         * returned as is.
         */
        if (fetch !is MemberMerger.PlatformFetch.Fetched) return fetch
        val platform = fetch.bundle ?: return fetch
        val snapshot = platform.snapshot ?: return fetch

        /**
         * With no stored snapshot there is nothing to compare against, so the fetch passes
         * through.
         */
        val current = tagSnapshotStore.fetchSnapshot(tag.source.source, tag.source.id)
            ?: return fetch
        val removedCount = countRemovedItems(current, snapshot)
        if (removedCount == 0) return fetch

        // Counts only the tracks that have a platform ID.
        val currentMatched = current.items.count { it.hasPlatformId }
        report("$removedCount of $currentMatched tracks would be removed on the platform")
        /**
         * Any removal at all blocks the fetch. For example, if 2 of 10 matched tracks would go,
         * the report says "2 of 10" and the platform data is dropped.
         */
        return MemberMerger.PlatformFetch.Unavailable
    }

    /**
     * Looks up the tag's platform data through the list's backend and releases the list
     * afterwards. A list that isn't open yields no platform data.
     */
    private suspend fun pushTagToPlatform(
        list: CombinedList,
        tag: Tag
    ): MemberMerger.PlatformFetch {
        if (!list.isOpen()) {
            logger.verbose(
                tag = "CombinedListSyncer"
            ) { syncingMessage(tag) }
            return MemberMerger.PlatformFetch.Unavailable
        }
        try {
            val lookup = SyncProcessorHelpers.lookup(tag.source.id, tag.source.source, list.backend())
            return when (lookup) {
                is SyncProcessorHelpers.LookupResult.Found -> {
                    MemberMerger.PlatformFetch.Fetched(lookup.bundle)
                }

                // A missing tag and a failed lookup are treated the same, and the failure detail
                // is not kept.
                SyncProcessorHelpers.LookupResult.Missing,
                is SyncProcessorHelpers.LookupResult.Failed -> {
                    MemberMerger.PlatformFetch.Unavailable
                }
            }
        } finally {
            // Runs whether the lookup returns or throws. A closed list returns before the try, so
            // only an open list is released.
            list.release()
        }
    }

    /**
     * Builds the review hook for the tag, or null when there is no list.
     */
    private fun createReviewHook(
        list: CombinedList?,
        tag: Tag
    ): (
        suspend (
            desired: TagSnapshot,
            remote: TagSnapshot,
            platform: PlatformSnapshotBundle
        ) -> Pair<SyncReviewPlanner, ListSyncContext>
    )? {
        list ?: return null
        return ReviewPairing(list, tag)
    }

    /** Whether the source is supported and its stored info marks it as active. */
    private suspend fun isSourceActive(source: Source): Boolean {
        if (!PlatformListCatalog.isSyncSupported(source)) {
            return false
        }
        val info = sourceInfoRepository.get(source.id)
        // A source with no stored info counts as inactive.
        return info?.status == SourceStatus.Active
    }

    /** Whether the list backend for the tag's source already holds the tag. */
    private suspend fun isListedOnPlatform(tag: Tag): Boolean {
        val list = findItemFor(tag.source.source) ?: return false
        return list.backend().listIdentifiers().contains(tag.source.id)
    }

    /**
     * Fills in platform IDs for snapshot items that have a track ID but no platform ID yet.
     * Failures while looking them up are logged and leave the snapshot unchanged.
     */
    private suspend fun withPlatformIds(source: Source, snapshot: TagSnapshot): TagSnapshot {
        if (source is Source.Tangle) {
            return snapshot
        }
        val trackIds = snapshot.items
            .filter { !it.hasPlatformId }
            .mapNotNull { it.trackId }
            .distinct()
        if (trackIds.isEmpty()) {
            return snapshot
        }
        val platformIds = try {
            // If there is no list for the source, the map is empty and the snapshot is returned
            // unchanged.
            findItemFor(source)?.backend()?.loadTagNames(trackIds) ?: emptyMap()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops here instead of being logged
            // as a failed lookup.
            if (e is CancellationException) {
                throw e
            }
            logger.warn("CombinedListSyncer", e) { copyFailureMessage(source, e) }
            emptyMap()
        }
        if (platformIds.isEmpty()) {
            return snapshot
        }
        return snapshot.copy(
            items = snapshot.items.map { item ->
                val platformId = item.trackId?.let { platformIds[it] }
                // Items whose track ID got no result, and items that already had a platform ID,
                // keep their current value.
                if (platformId != null && !item.hasPlatformId) item.copy(idAtSource = platformId) else item
            }
        )
    }

    /**
     * A list whose source fails to load counts as no match, so one bad entry doesn't stop the
     * search. The first matching list wins.
     */
    private suspend fun findItemFor(source: Source): CombinedList? =
        foreignMembersByListName().firstOrNull { item ->
            item.supports(source.type) && runCatching { item.backend().loadSource()?.id == source.id }.getOrDefault(false)
        }

    private fun buildListName(tags: List<Tag>): String {
        // Name the list after its most common tag name, falling back to a generic name.
        val counts =
            tags.map { it.name }.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
                .entries.sortedWith(
                    compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
                )
        val baseName = counts.firstOrNull()?.key ?: "Combined list"
        val sources =
            tags.map { it.source.source.displayName }.distinct().sorted().joinToString(" + ")
        // Example: names Chill, Chill, Deep on two platforms give "Chill (A + B)". If every name
        // is blank, the base is "Combined list".
        return if (sources.isNotBlank()) "$baseName ($sources)" else baseName
    }

    private fun removalMessage(
        source: Source,
        tag: Tag,
        removedShares: String,
    ): String =
        "Combined list: " +
            "${source.type.name}:${tag.source.id} has removals " +
            "($removedShares); using its last synced state until it syncs on its own"

    private fun logRemoval(
        source: Source,
        tag: Tag,
        removedShares: String,
    ) {
        logger.warn(TAG) { removalMessage(source, tag, removedShares) }
    }

    private fun leftForOwnSyncMessage(
        pending: PendingTag,
        source: Source,
        error: String?,
    ): String =
        "Combined list: " +
            "${pending.tag.name} on ${source.displayName} left for its own sync: $error"

    private fun logLeftForOwnSync(
        pending: PendingTag,
        source: Source,
        error: String?,
    ) {
        logger.warn(TAG) { leftForOwnSyncMessage(pending, source, error) }
    }

    private fun notFoundMessage(
        pending: PendingTag,
        source: Source,
    ): String =
        "Combined list: " +
            "${pending.tag.name} not found on ${source.displayName}; left for its own sync"

    private fun syncingMessage(tag: Tag): String =
        "Combined list: " +
            "${tag.source.source.type.name} is syncing; using its last synced state"

    private fun copyFailureMessage(source: Source, error: Exception): String =
        "Couldn't add found copies on ${source.displayName}: ${error.message}"

    companion object {
        private const val TAG = "CombinedListSyncer"

        /** Groups linked tags by link group, keeping groups that span more than one (source type, source id) pair. */
        fun groupByLinkGroup(list: List<Tag>): Map<Long, List<Tag>> =
            list
                .filter { it.linkGroupId != null }
                .groupBy { it.linkGroupId!! }
                .filterValues { members -> spansMultipleSources(members) }
                .entries
                .sortedBy { it.key }
                .associate { it.key to it.value }

        /**
         * Tags on the same source type and id count once, so a group that lives on a single source
         * is dropped.
         */
        private fun spansMultipleSources(list: List<Tag>): Boolean =
            list.map { it.source.source.type to it.source.source.id }.distinct().size > 1

        /**
         * Matches ids as a multiset, so each fresh item covers only one cached item. Items without
         * a platform id are ignored on both sides, and extra fresh items are never counted.
         * Example: cached ids a, a, b and fresh id a give 2.
         */
        fun countRemovedItems(
            cached: TagSnapshot,
            fresh: TagSnapshot,
        ): Int {
            // Counts cached items with a platform id that have no matching item left in fresh.
            val available =
                fresh.items
                    .filter { it.hasPlatformId }
                    .groupingBy { it.idAtSource }
                    .eachCount()
                    .toMutableMap()
            var missing = 0
            for (item in
                cached.items
                    .filter { it.hasPlatformId }) {
                val remaining = available[item.idAtSource] ?: 0
                if (remaining > 0) {
                    available[item.idAtSource] = remaining - 1
                }
                if (remaining == 0) {
                    missing++
                }
            }
            return missing
        }
    }
}
