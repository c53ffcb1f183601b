/*
 * Puts one review API over the tag snapshot feed, the change reverter, the ignore store and the
 * reviewed-changes cache, and tells the sync listener when review work changes sync state.
 * Reverting a change notifies the listener about that one tag, and only when the result is
 * ReviewState.Reverted. Adding or removing ignore entries always calls onSyncComplete afterwards.
 */
package com.velnoro.domain.sync.review

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.app.domain.sync.SyncListener
import kotlinx.coroutines.flow.Flow

class SyncReviewCoordinator(
    private val changeFeed: TagSnapshotRepository,
    private val changeApplier: LocalChangeReverter,
    private val ignoreStore: IgnoredSyncChangeStore,
    private val syncState: SyncListener,
    private val pendingStore: ReviewedChangesCache,
) {
    fun observeChanges(
        source: Source,
        ids: Set<String>?,
        sourceTags: List<String>,
    ): Flow<LocalListChanges>? = changeFeed.localChanges(source, ids, sourceTags)

    suspend fun recordStatus(source: Source, status: ReviewedChanges) {
        pendingStore.put(source.id, status)
    }

    /**
     * Reverts with undoChange, then reports the change's tag id as synced if the revert succeeded.
     */
    suspend fun applyChange(source: Source, change: SyncChangeKey): ReviewState {
        val result = changeApplier.undoChange(source, change)
        onResultApplied(result, source, change.tagIdAtSource)
        return result
    }

    /**
     * Same flow as applyChange, but the raw key string is both the revert target and the
     * identifier passed to the listener.
     */
    suspend fun applyChangeByKey(source: Source, changeKey: String): ReviewState {
        val result = changeApplier.undoTagChange(source, changeKey)
        onResultApplied(result, source, changeKey)
        return result
    }

    fun observeIgnored(sourceType: SourceType): Flow<List<IgnoredSyncChange>> =
        ignoreStore.observeBySourceType(sourceType)


    /**
     * Returns the ids of stored ignore entries for this source type that match at least one given
     * change; the result is empty when none match.
     */
    fun matchingIgnoredIds(sourceType: SourceType, changes: Collection<SyncChangeKey>): Set<String> =
        ignoreStore.getBySourceType(sourceType)
            .filter { ignored -> changes.any { change -> ignored.matches(sourceType, change) } }
            .mapTo(mutableSetOf()) { it.id }


    /**
     * Stores the entries first, so the listener is notified after the write call.
     */
    fun addIgnored(changes: Collection<IgnoredSyncChange>) {
        ignoreStore.add(changes)
        syncState.onSyncComplete()
    }

    fun removeIgnored(ids: Collection<String>) {
        ignoreStore.removeByIds(ids)
        syncState.onSyncComplete()
    }

    private fun onResultApplied(result: ReviewState, source: Source, tagIdentifier: String) {
        if (result == ReviewState.Reverted) syncState.onSourceSynced(source, setOf(tagIdentifier))
    }
}
