package com.velnoro.p3.data.room.cache

import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.QueryStats
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.isConfigured
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FilterResultCache(
    scope: CoroutineScope,
    flow: StateFlow<ReadMode>,
    private val logger: Logger2,
    private val maxEntries: Int,
    private val dataChanges: TopicObserver,
) {
    private val trackPages = LruStore<TracksPageKey, VersionedCacheEntry<List<EntangledTrack>>>(maxEntries)
    private val trackStats = LruStore<TracksStatsKey, VersionedCacheEntry<QueryStats>>(maxEntries)
    private val tagLists = LruStore<TagListKey, VersionedCacheEntry<List<Tag>>>(maxEntries)
    private val storeMutex = Mutex()
    private var storedVersion = Long.MIN_VALUE

    init {
        // The baseline is read before the collector starts. StateFlow replays its current value,
        // and comparing against this baseline skips that replay, so startup does not clear the
        // cache. A mode change that lands before collection begins still triggers a clear.
        val readModeBaseline = flow.value
        scope.launch {
            var lastMode = readModeBaseline
            flow.collect { mode ->
                if (mode == lastMode) return@collect
                lastMode = mode
                clear("read_mode_flip")
            }
        }
    }

    fun contentVersion(): Long = dataChanges.version(CACHED_TOPICS)

    suspend fun getTracksPage(
        filterKey: String,
        sortBy: String?,
        sortDirection: SortDirection,
        page: Int,
        readMode: ReadMode,
    ): CachedTracksPage? {
        val pageKey = TracksPageKey(filterKey, sortBy, sortDirection, page, readMode)
        val contentVersion = contentVersion()
        val cachedPage: VersionedCacheEntry<List<EntangledTrack>>? =
            trackPages.get(pageKey)?.takeIf { entry -> entry.contentVersion == contentVersion }
        if (cachedPage == null) {
            logMiss("tracks", filterKey, page)
            return null
        }

        // The stats key has no page, so all pages of one query share a single stats entry.
        val statsKey = TracksStatsKey(filterKey, sortBy, sortDirection, readMode)
        val stats: VersionedCacheEntry<QueryStats>? =
            trackStats.get(statsKey)?.takeIf { entry -> entry.contentVersion == contentVersion }
        // A page hit is returned even when its stats are missing or stale; queryStats is then
        // null.
        logHit("tracks", filterKey, page, stats != null)

        return CachedTracksPage(
            tracks = cachedPage.value,
            queryStats = stats?.value,
        )
    }

    suspend fun putTracksPage(
        filterKey: String,
        sortBy: String?,
        sortDirection: SortDirection,
        page: Int,
        readMode: ReadMode,
        tracks: List<EntangledTrack>,
        stats: QueryStats?,
        computedAt: Long,
    ) {
        store(computedAt) {
            trackPages.put(
                TracksPageKey(filterKey, sortBy, sortDirection, page, readMode),
                VersionedCacheEntry(computedAt, tracks),
            )
            if (stats != null) {
                trackStats.put(
                    TracksStatsKey(filterKey, sortBy, sortDirection, readMode),
                    VersionedCacheEntry(computedAt, stats),
                )
            }
        }
    }

    suspend fun putTracksQueryStats(
        filterKey: String,
        sortBy: String?,
        sortDirection: SortDirection,
        readMode: ReadMode,
        stats: QueryStats,
        computedAt: Long,
    ) {
        store(computedAt) {
            trackStats.put(
                TracksStatsKey(filterKey, sortBy, sortDirection, readMode),
                VersionedCacheEntry(computedAt, stats),
            )
        }
    }

    suspend fun getTagsForFilter(
        filterKey: String,
        readMode: ReadMode,
    ): List<Tag>? {
        val entry = tagLists
            .get(TagListKey(filterKey, readMode))
            ?.takeIf { it.contentVersion == contentVersion() }
        if (entry == null) {
            logMiss("tags", filterKey, null)
        } else {
            logHit("tags", filterKey, null, statsCached = false)
        }
        return entry?.value
    }

    suspend fun putTagsForFilter(
        filterKey: String,
        readMode: ReadMode,
        tags: List<Tag>,
        computedAt: Long,
    ) {
        store(computedAt) {
            tagLists.put(TagListKey(filterKey, readMode), VersionedCacheEntry(computedAt, tags))
        }
    }

    private suspend fun store(
        computedAt: Long,
        write: suspend () -> Unit,
    ) {
        // A cache built with maxEntries == 0 never stores anything, so every get misses.
        if (maxEntries == 0) return
        // Skip results computed against an outdated content version.
        val current = contentVersion()
        // Only results stamped with the live content version are stored. A result computed before
        // a data change fails this check and is discarded.
        if (computedAt != current) return
        storeMutex.withLock {
            // A write from a version older than the one already stored is dropped, so a slow query
            // can never overwrite newer results.
            if (computedAt < storedVersion) return

            // A newer version invalidates everything stored so far.
            if (computedAt != storedVersion) {
                clearStores()
                storedVersion = computedAt
            }
            write()
        }
    }

    private suspend fun clearStores() {
        trackPages.clear()
        trackStats.clear()
        tagLists.clear()
    }

    suspend fun clear(reason: String = "manual") {
        clearStores()
        if (isConfigured()) logger.d { "clear reason=$reason" }
    }

    private fun logHit(
        namespace: String,
        filterKey: String,
        page: Int?,
        statsCached: Boolean,
    ) {
        if (!isConfigured()) return
        // Only the hashCode of filterKey is logged, not the key itself. A page of -1 marks tag
        // lookups, which have no page.
        logger.d {
            "hit namespace=$namespace filterHash=${filterKey.hashCode()} " +
                "page=${page ?: -1} statsCached=$statsCached"
        }
    }

    private fun logMiss(
        namespace: String,
        filterKey: String,
        page: Int?,
    ) {
        if (!isConfigured()) return
        logger.d {
            "miss namespace=$namespace filterHash=${filterKey.hashCode()} page=${page ?: -1}"
        }
    }
}
