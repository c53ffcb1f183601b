package com.velnoro.p3.data.room.components

import com.velnoro.djlibrary.domain.core.ListKeyChange
import com.velnoro.djlibrary.domain.core.SourceListChange
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Change-notification seam for cached source reads.
 *
 * [notifyChange] announces that one source's tracks changed, [notifyListChange] that one tagged
 * list on a source changed, and [notifyListKeyChange] forwards a list key change. Notifications
 * raised inside [afterCommit] are held back and emitted once after its block finishes.
 *
 * Backed by suspend-emit hot flows.
 */
class SourceChangeNotifier {
    /**
     * With no subscribers, emits are dropped. Otherwise emit suspends only once 64 undelivered
     * values are buffered.
     */
    private val _listChanges = MutableSharedFlow<SourceListChange>(extraBufferCapacity = 64)
    private val _listKeyChanges = MutableSharedFlow<ListKeyChange>(extraBufferCapacity = 64)

    val listChanges: Flow<SourceListChange> = _listChanges
    /**
     * One value per list change, so ids can repeat. For example, notifyChange(5) then
     * notifyListChange(5, "a") yields 5 twice.
     */
    val sourceChanges: Flow<Long> = _listChanges.map { it.sourceId }
    val listKeyChanges: Flow<ListKeyChange> = _listKeyChanges

    suspend fun notifyChange(sourceId: Long) {
        // A null tagIdAtSource marks a whole-source change.
        announce(SourceListChange(sourceId = sourceId, tagIdAtSource = null))
    }

    suspend fun notifyListChange(sourceId: Long, tagIdAtSource: String) {
        announce(SourceListChange(sourceId = sourceId, tagIdAtSource = tagIdAtSource))
    }

    suspend fun notifyListKeyChange(listKeyChange: ListKeyChange) {
        val deferred = coroutineContext[Deferred]
        if (deferred != null) deferred.addKeyChange(listKeyChange) else _listKeyChanges.emit(listKeyChange)
    }

    /**
     * Runs [block] and COLLAPSES every [notifyChange] / [notifyListChange] it produces into a
     * de-duplicated, insertion-ORDERED set emitted once after the block returns, whether or not it
     * threw. Key changes collected during [block] are emitted afterwards only if it succeeded.
     *
     * No-nested: [Deferred] is carried as a [CoroutineContext] element. If a [Deferred] is already in
     * scope (an outer [afterCommit]), [block] runs inline and its notifications simply defer further
     * outward.
     */
    suspend fun <T> afterCommit(block: suspend () -> T): T {
        // Nested call: the outer Deferred collects everything and emits once, when the outermost
        // block ends.
        if (coroutineContext[Deferred] != null) return block()
        val deferred = Deferred()
        // Failure is captured so held list changes are still emitted before the exception is
        // rethrown.
        val result = runCatching { withContext(deferred) { block() } }
        deferred.drain().forEach { _listChanges.emit(it) }
        val keyChanges = deferred.drainKeyChanges()
        // Rethrows here, after list changes went out, so key changes from a failed block are
        // dropped.
        val value = result.getOrThrow()
        keyChanges.forEach { _listKeyChanges.emit(it) }
        return value
    }

    private suspend fun announce(change: SourceListChange) {
        val deferred = coroutineContext[Deferred]
        if (deferred != null) deferred.add(change) else _listChanges.emit(change)
    }

    private class Deferred : AbstractCoroutineContextElement(Key) {
        /**
         * Child coroutines inherit this element and may add concurrently.
         */
        private val mutex = Mutex()
        /**
         * Equal changes collapse into one, in first-insertion order.
         */
        private val changes = LinkedHashSet<SourceListChange>()
        /**
         * Key changes are kept in full, duplicates included.
         */
        private val keyChanges = mutableListOf<ListKeyChange>()

        suspend fun add(change: SourceListChange) {
            mutex.withLock { changes.add(change) }
        }

        suspend fun addKeyChange(listKeyChange: ListKeyChange) {
            mutex.withLock { keyChanges.add(listKeyChange) }
        }

        suspend fun drain(): List<SourceListChange> = mutex.withLock {
            val snapshot = changes.toList()
            changes.clear()
            snapshot
        }

        suspend fun drainKeyChanges(): List<ListKeyChange> = mutex.withLock {
            val snapshot = keyChanges.toList()
            keyChanges.clear()
            snapshot
        }

        companion object Key : CoroutineContext.Key<Deferred>
    }
}
