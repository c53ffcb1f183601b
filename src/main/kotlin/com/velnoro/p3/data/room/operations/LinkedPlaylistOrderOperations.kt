/*
 * Reconciles the track order of playlists that share a link group. The tags in the group that
 * support ordering are loaded, and one of them is picked as the authority. The visible items of
 * every playlist are merged into a single canonical list of track ids through `TagSnapshotMerger`.
 * Each playlist is then rebuilt, either to follow that canonical order or to keep its own order
 * while adding and dropping tracks. Visibility lookups are cached for one normalization call. Each
 * playlist that changes is rewritten inside `capturePositionsRewrite`, and a source change is
 * announced right after it.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshotMerger
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagOrdering
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.logging.Logger2

/**
 * `capturePositionsRewrite` receives each playlist's tag together with its rewrite action, and it
 * must invoke that action for the positions to be written. The default simply runs the action.
 */
internal class LinkedPlaylistOrderOperations(
        private val tagDao: TagDao,
        private val entityBuilders: EntityBuilders,
        private val playlistEntryOps: PlaylistEntryOperations,
        private val sourceChangeNotifier: SourceChangeNotifier,
        private val logger: Logger2,
        private val capturePositionsRewrite: suspend (
                tag: Tag,
                rewrite: suspend () -> Unit
        ) -> Unit = { _, rewrite -> rewrite() }
) {
    // Returns at once when the tag has no `linkGroupId`. The tag is passed as the anchor only when
    // `targetOrder` is true and the tag supports ordering; otherwise the group picks its own
    // authority.
    suspend fun normalizeLinkedPlaylistOrderForTag(
            tag: Tag,
            repository: TrackRepository,
            includeMissingItems: Boolean,
            targetOrder: Boolean
    ) {
        val linkGroupId = tag.linkGroupId ?: return
        val authority = tag.takeIf { targetOrder }?.takeIf { it.capabilities.hasOrder }
        normalizeLinkedPlaylistOrderForGroup(
                groupId = linkGroupId,
                repository = repository,
                includeMissingItems = includeMissingItems,
                anchorTagKey = authority?.let { TagOrdering.tagKey(it) },
                targetOrder = targetOrder
        )
    }

    suspend fun normalizeLinkedPlaylistOrderForGroup(
        groupId: Long,
        repository: TrackRepository,
        includeMissingItems: Boolean,
        anchorTagKey: String? = null,
        targetOrder: Boolean = false
) {
        val tagEntities = tagDao.getTagsInGroup(groupId)
        val candidates = entityBuilders.buildTags(tagEntities).filter { it.capabilities.hasOrder }
        // With fewer than two orderable playlists there is nothing to reconcile.
        if (candidates.size < 2) return

        val ordering = TagOrdering.orderTags(candidates.first(), candidates.drop(1))
        val orderedPlaylists = ordering.tags.filter { it.capabilities.hasOrder }
        // The authority is chosen in this order: the playlist whose key equals `anchorTagKey`,
        // then the ordering's anchor if it supports order, then the first ordered playlist. The
        // method returns only if all three are absent.
        val authority = orderedPlaylists.firstOrNull { TagOrdering.tagKey(it) == anchorTagKey }
                ?: ordering.anchor.takeIf { it.capabilities.hasOrder }
                ?: orderedPlaylists.firstOrNull()
                ?: return

        val itemsByPlaylist = orderedPlaylists.associateBy(
                keySelector = { tag -> TagOrdering.tagKey(tag) },
                valueTransform = { tag -> playlistEntryOps.getPlaylistPositionsForTag(tag) }
        )
        // Stops when every playlist is empty, so empty groups are never rewritten.
        if (itemsByPlaylist.values.all { it.isEmpty() }) return

        val authoritySource = authority.source.source
        // The cache lives for this call only, so a track is fetched at most once per normalization
        // even when several sources ask about it.
        val visibilityCache = LinkedOrderVisibilityCache(repository)
        // Every playlist's items are first filtered to the tracks visible on the authority's
        // source, so the merge sees them as the authority would.
        val authorityItems = orderedPlaylists.map { tag ->
            val tagKey = TagOrdering.tagKey(tag)
            TagSnapshotMerger.TagItems(
                    tagIdAtSource = tagKey,
                    items = visibleItemsForLinkedOrder(
                            itemsByPlaylist[tagKey].orEmpty(),
                            authoritySource,
                            visibilityCache
                    ),
                    isPlaylist = true
            )
        }
        // Merged items that have neither a `trackId` nor a numeric `idAtSource` are dropped from
        // the canonical order.
        val resolvedOrder = TagSnapshotMerger.mergeTagItems(
                        source = authoritySource,
                        tagItems = authorityItems,
                        baseTagId = TagOrdering.tagKey(authority)
                )
                .mapNotNull { item -> item.trackId ?: item.idAtSource.toLongOrNull() }

        if (resolvedOrder.isEmpty()) return

        for (tag in orderedPlaylists) {
            val existingItems = itemsByPlaylist[TagOrdering.tagKey(tag)].orEmpty()
                    .sortedBy { it.position }
            val targetSource = tag.source.source
            // Visibility is checked again per playlist, against that playlist's own source,
            // because a track can be hidden on one source and shown on another.
            val visibleTrackIds = visibleTrackIdsForLinkedOrder(
                    resolvedOrder,
                    targetSource,
                    visibilityCache
            )
            val replacementItems = if (targetOrder) {
                buildTargetPlaylistItems(
                        canonicalTrackIds = resolvedOrder,
                        existingItems = existingItems,
                        includeMissingItems = includeMissingItems,
                        visibleTrackIds = visibleTrackIds
                )
            } else {
                buildOwnOrderPlaylistItems(
                        canonicalTrackIds = resolvedOrder,
                        existingItems = existingItems,
                        includeMissingItems = includeMissingItems,
                        visibleTrackIds = visibleTrackIds
                )
            }
            val existingPersistedOrder = existingItems.map { linkedTrackId(it) to it.idAtSource }
            val replacementPersistedOrder = replacementItems.map { it.trackId to it.idAtSource }
            // Equal id pairs alone are not enough to skip a playlist. Any existing item whose
            // `idAtSource` is blank or starts with "~" forces a rewrite even when the pairs match.
            val alreadySynced = existingPersistedOrder == replacementPersistedOrder &&
                    existingItems.none { it.idAtSource.isBlank() || it.idAtSource.startsWith("~") }
            if (alreadySynced) {
                continue
            }
            // Soft deletions are deferred during the replace. The change is announced only for
            // playlists that were actually rewritten.
            capturePositionsRewrite(tag) {
                playlistEntryOps.replacePlaylistPositions(
                        tag = tag,
                        source = tag.source.source,
                        items = replacementItems,
                        trackRepositoryForCrossRef = repository,
                        deferSoftDeletions = true
                )
            }
            sourceChangeNotifier.notifyChange(tag.source.source.id)
        }

        logger.d(TAG) {
            "Normalized linked playlist order for group=$groupId playlists=${orderedPlaylists.size} items=${resolvedOrder.size}"
        }
    }

    private suspend fun visibleItemsForLinkedOrder(
            items: List<SnapshotItem>,
            source: Source,
            visibilityCache: LinkedOrderVisibilityCache
    ): List<SnapshotItem> {
        return buildList {
        // `index` counts every item in sorted order, including the ones skipped below, so
        // positions can have gaps. For example, with three items where the middle one is hidden,
        // the kept items get positions 0 and 2.
        items.sortedBy { it.position }.forEachIndexed { index, item ->
                val trackId = item.trackId ?: item.idAtSource.toLongOrNull() ?: return@forEachIndexed
            if (visibilityCache.isVisible(trackId, source)) {
                add(
                        SnapshotItem(
                                idAtSource = trackId.toString(),
                                position = index,
                                    trackId = trackId
                                )
                        )
                }
            }
        }
    }

    private suspend fun visibleTrackIdsForLinkedOrder(
            trackIds: List<Long>,
            source: Source,
            visibilityCache: LinkedOrderVisibilityCache
    ): Set<Long> = buildSet {
        trackIds.forEach {
            if (visibilityCache.isVisible(it, source)) {
                add(it)
            }
        }
    }

    // Existing items are queued per track id in position order. Each visible canonical id reuses
    // the earliest unused existing item, with `sourceTrackId` cleared. When no such item is left,
    // a placeholder with a blank `idAtSource` and position 0 is added if `includeMissingItems` is
    // set. Existing items that no canonical id claims are dropped. For example, canonical [5, 7,
    // 5] with one existing 5 gives [existing 5, new 7, new 5].
    private fun buildTargetPlaylistItems(
            canonicalTrackIds: List<Long>,
            existingItems: List<SnapshotItem>,
            includeMissingItems: Boolean,
            visibleTrackIds: Set<Long>
    ): List<SnapshotItem> {
        val remainingExistingByTrackId = linkedMapOf<Long, ArrayDeque<SnapshotItem>>()
        existingItems.sortedBy { it.position }.forEach { item ->
            val trackId = item.trackId ?: item.idAtSource.toLongOrNull() ?: return@forEach
            remainingExistingByTrackId.getOrPut(trackId) { ArrayDeque() }.addLast(item)
        }

        return canonicalTrackIds.mapNotNull { trackId ->
            if (trackId !in visibleTrackIds) return@mapNotNull null
            remainingExistingByTrackId[trackId]
                    ?.removeFirstOrNull()
                    ?.copy(trackId = trackId, sourceTrackId = null)
                    ?: if (includeMissingItems) {
                SnapshotItem(
                        idAtSource = "",
                        position = 0,
                        trackId = trackId
                )
            } else {
                null
            }
        }
    }

    private fun buildOwnOrderPlaylistItems(
            canonicalTrackIds: List<Long>,
            existingItems: List<SnapshotItem>,
            includeMissingItems: Boolean,
            visibleTrackIds: Set<Long>
    ): List<SnapshotItem> {
        // `Slot` does not override equality, so `indexOf` finds the exact slot even when two items
        // are equal.
        class Slot(val item: SnapshotItem)

        // These counts limit how many existing copies of each track survive: no more than the
        // number of visible occurrences in the canonical order.
        val remainingCounts = canonicalTrackIds
                .filter { it in visibleTrackIds }
                .groupingBy { it }
                .eachCount()
                .toMutableMap()
        val slots = mutableListOf<Slot>()
        val existingSlotsByTrackId = linkedMapOf<Long, ArrayDeque<Slot>>()

        // Keeps existing items in the order they are given, which is the caller's position order.
        // Beyond the limit, duplicates are dropped, as are tracks that are not canonical or not
        // visible.
        existingItems.forEach { item ->
            val trackId = linkedTrackId(item) ?: return@forEach
            val cap = remainingCounts[trackId] ?: return@forEach
            if (cap <= 0) return@forEach
            remainingCounts[trackId] = cap - 1
            val slot = Slot(item.copy(trackId = trackId, sourceTrackId = null))
            slots += slot
            existingSlotsByTrackId.getOrPut(trackId) { ArrayDeque() }.addLast(slot)
        }

        if (!includeMissingItems) {
            return slots.map { it.item }
        }

        // Missing tracks are inserted right after the slot of the previous visible canonical track.
        var nextInsertIndex = 0
        // For example, with canonical [1, 2, 3] and existing slots [3, 1]: track 1 is found at
        // index 1, so the next insert goes to 2. Track 2 is missing and is inserted there, giving
        // [3, 1, 2]. Track 3 is found at index 0. The result is [3, 1, 2].
        canonicalTrackIds.forEach { trackId ->
            if (trackId !in visibleTrackIds) {
                return@forEach
            }

            val matchingSlot = existingSlotsByTrackId[trackId]?.removeFirstOrNull() ?: Slot(
                        item =
                                SnapshotItem(
                                        idAtSource = "",
                                        position = 0,
                                        trackId = trackId
                        )
            ).also { newSlot ->
                slots.add(nextInsertIndex, newSlot)
            }

            // For a newly inserted slot, this equals the old `nextInsertIndex` plus one.
            nextInsertIndex = slots.indexOf(matchingSlot) + 1
        }

        return slots.map { it.item }
    }

    private fun linkedTrackId(item: SnapshotItem): Long? =
            item.trackId ?: item.idAtSource.toLongOrNull()

    // Caches track lookups and per-source visibility. Tracks are keyed by id, and visibility is
    // keyed by the source id and track id pair.
    private class LinkedOrderVisibilityCache(
            private val repository: TrackRepository
    ) {
        private val tracksById = linkedMapOf<Long, EntangledTrack?>()
        private val visibilityByKey = linkedMapOf<Pair<Long, Long>, Boolean>()

        suspend fun isVisible(trackId: Long, source: Source): Boolean {
            val key = source.id to trackId
            visibilityByKey[key]?.let { return it }

            // `containsKey` lets a null lookup result be cached as well, so missing tracks are not
            // fetched again.
            val track = if (tracksById.containsKey(trackId)) {
                tracksById[trackId]
            } else {
                repository.getTrackById(trackId).also { tracksById[trackId] = it }
            }
            // A track that is not found, or that has no track on this source, counts as visible.
            val visible = track?.findSourceTrack(source)?.let { sourceTrack ->
                !TrackVisibilityRules.isHidden(
                        sourceTrack
                )
            } ?: true
            visibilityByKey[key] = visible
            return visible
        }
    }

    private companion object {
        const val TAG = "LinkedPlaylistOrderOps"
    }
}
