/*
 * Fills gaps in a sync backend's lookups: each lookup asks upstream first, and only the ids
 * missing from its answer go to the resolver, using the source that upstream.loadSource returns.
 * When there is no source, upstream's answer is returned on its own.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.domain.sync.review.CrossSourceReach

/**
 * Wraps a [SyncBackend] so that ids the backend cannot resolve itself are
 * looked up through the [PendingMatchMaterializer] against the backend's
 * source. Every other member is delegated unchanged.
 */
internal class MergedSyncSource(
    private val upstream: SyncBackend,
    private val resolver: PendingMatchMaterializer,
) : SyncBackend by upstream {

    /**
     * The same block goes to upstream and then, only when a source is loaded, to the resolver
     * under that source's lock, so it can run in both places.
     */
    override suspend fun runSyncBlock(block: suspend () -> Unit) {
        upstream.runSyncBlock(block)
        upstream.loadSource()?.let { resolver.withSourceLock(it, block) }
    }

    override suspend fun loadTagNames(ids: List<Long>): Map<Long, String> {
        val local = upstream.loadTagNames(ids)
        val missing = ids.filterNot { it in local }
        if (missing.isEmpty()) return local
        // The elvis return skips the resolver when there is no source; for ids [1,2,3] with local
        // {1}, only [2,3] are sent.
        return local + resolver.mergeMatches(upstream.loadSource() ?: return local, missing)
    }

    override suspend fun loadTagLabels(ids: List<Long>): Map<Long, String> {
        val local = upstream.loadTagLabels(ids)
        val missing = ids.filterNot { it in local }
        if (missing.isEmpty()) return local
        return local + resolver.mergeMatches(upstream.loadSource() ?: return local, missing)
    }

    override suspend fun findReachableIds(ids: List<Long>): Set<Long> {
        val local = upstream.findReachableIds(ids)
        val missing = ids.filterNot { it in local }
        if (missing.isEmpty()) return local
        return local + resolver.findMatchedIds(upstream.loadSource() ?: return local, missing)
    }

    override suspend fun checkReach(ids: List<Long>): Map<Long, CrossSourceReach> {
        // Empty input returns before upstream is called at all.
        if (ids.isEmpty()) return emptyMap()
        // Reach comes from findReachableIds; for ids [4,5] with local {4}, only [5] reaches the
        // resolver, and 5 becomes Unavailable when the resolver has no entry or there is no
        // source.
        val local = upstream.findReachableIds(ids)
        val source = upstream.loadSource()
        val pending = source?.let { resolver.findReaches(it, ids.filterNot { id -> id in local }) }.orEmpty()
        // Locally reachable ids are ready; the rest take the resolver's answer,
        // falling back to Unavailable.
        return buildMap {
            ids.forEach { id ->
                put(
                    id,
                    when {
                        id in local -> CrossSourceReach.Ready
                        else -> pending[id] ?: CrossSourceReach.Unavailable
                    },
                )
            }
        }
    }
}
