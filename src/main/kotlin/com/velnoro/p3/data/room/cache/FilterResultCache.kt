/*
 * Caches filtered track pages, their query stats and per-filter tag lists in memory, keyed by a
 * filter key string, sort, page and read mode. Each entry records the content version it was
 * computed at. A read returns an entry only when that version equals the current one from the
 * topic observer. Writes go through store, which drops results computed at an outdated version and
 * empties all three stores when a newer version first arrives. Any read-mode change after
 * construction also empties them, and cacheKey turns a filter tree into a key string.
 */
package com.velnoro.p3.data.room.cache

import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.app.domain.filtering.NotInList
import com.velnoro.app.domain.filtering.StartsWithFilter
import com.velnoro.app.domain.filtering.WildcardFilter
import com.velnoro.app.domain.filtering.BetweenFilter
import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.DateAfterFilter
import com.velnoro.app.domain.filtering.DateBeforeFilter
import com.velnoro.app.domain.filtering.DateBetweenFilter
import com.velnoro.app.domain.filtering.DateEqualsFilter
import com.velnoro.app.domain.filtering.EndsWithFilter
import com.velnoro.app.domain.filtering.EqualsFilter
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.GreaterThanFilter
import com.velnoro.app.domain.filtering.GreaterThanOrEqualsFilter
import com.velnoro.app.domain.filtering.HasAllTagsFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.InListFilter
import com.velnoro.app.domain.filtering.IsNotNullFilter
import com.velnoro.app.domain.filtering.IsNullFilter
import com.velnoro.app.domain.filtering.LessThan
import com.velnoro.app.domain.filtering.LessThanOrEquals
import com.velnoro.app.domain.filtering.NotEquals
import com.velnoro.app.domain.filtering.NotFilter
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

private const val TAG = "FilterResultCache"

// Every data topic except ListOrder.
private val CACHED_TOPICS: Set<DataTopic> =
    DataTopic.entries.toSet() - DataTopic.ListOrder

/**
 * Builds a deterministic key by recursing through groups and negations, for example a
 * case-insensitive ContainsFilter on title with value a"b gives contains(title,"a\"b",false). The
 * when has no else branch, so a new FilterNode subtype will not compile until it gets a case here.
 */
fun FilterNode?.cacheKey(): String = when (this) {
        null -> "null"
        is EqualsFilter<*> -> "eq(${propertyName},${value.cacheComponent()},$caseSensitive)"
        is NotEquals<*> -> "neq(${propertyName},${value.cacheComponent()})"
        is ContainsFilter -> "contains(${propertyName},${value.cacheComponent()},$caseSensitive)"
        is StartsWithFilter -> "starts(${propertyName},${value.cacheComponent()},$caseSensitive)"
        is EndsWithFilter -> "ends(${propertyName},${value.cacheComponent()},$caseSensitive)"
        is WildcardFilter -> "wildcard(${propertyName},${value.cacheComponent()},$caseSensitive)"
        is GreaterThanFilter<*> -> "gt(${propertyName},${value.cacheComponent()})"
        is GreaterThanOrEqualsFilter<*> -> "gte(${propertyName},${value.cacheComponent()})"
        is LessThan<*> -> "lt(${propertyName},${value.cacheComponent()})"
        is LessThanOrEquals<*> -> "lte(${propertyName},${value.cacheComponent()})"
        is BetweenFilter<*> -> "between(${propertyName},${lowerBound.cacheComponent()},${upperBound.cacheComponent()},$includeLower,$includeUpper)"
        is InListFilter<*> -> "in(${propertyName},${values.cacheComponent()})"
        is NotInList<*> -> "notIn(${propertyName},${values.cacheComponent()})"
        is HasAnyTagFilter -> "hasAny(${propertyName},${tagIds.cacheComponent()})"
        is HasAllTagsFilter -> "hasAll(${propertyName},${tagIds.cacheComponent()})"
        is DateEqualsFilter -> "dateEq(${propertyName},${value.cacheComponent()})"
        is DateBeforeFilter -> "dateBefore(${propertyName},${value.cacheComponent()})"
        is DateAfterFilter -> "dateAfter(${propertyName},${value.cacheComponent()})"
        is DateBetweenFilter -> "dateBetween(${propertyName},${startDate.cacheComponent()},${endDate.cacheComponent()},$includeStart,$includeEnd)"
        is IsNullFilter -> "isNull(${propertyName})"
        is IsNotNullFilter -> "isNotNull(${propertyName})"
        is FilterGroup -> "group(${operator.cacheComponent()},${nodes.joinToString(prefix = "[", postfix = "]") { it.cacheKey() }})"
        is NotFilter -> "not(${node.cacheKey()})"
    }

/**
 * Quoting and escaping strings keeps the string "null" apart from a real null and stops commas or
 * quotes inside values from colliding with key separators; lists recurse element by element and
 * enums use their name.
 */
private fun Any?.cacheComponent(): String = when (this) {
    null -> "null"
    is String -> "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Enum<*> -> name
    is Iterable<*> -> joinToString(prefix = "[", postfix = "]") { it.cacheComponent() }
    else -> toString()
}

/**
 * maxEntries is the capacity passed to each store, and a value of zero turns every write into a
 * no-op.
 */
class FilterResultCache(
    scope: CoroutineScope,
    flow: StateFlow<ReadMode>,
    private val logger: Logger2,
    private val maxEntries: Int,
    private val dataChanges: TopicObserver,
) {
    /**
     * Every key includes readMode, so results for different read modes are stored side by side.
     */
    private val trackPages = LruStore<TracksPageKey, VersionedCacheEntry<List<EntangledTrack>>>(maxEntries)
    private val trackStats = LruStore<TracksStatsKey, VersionedCacheEntry<QueryStats>>(maxEntries)
    private val tagLists = LruStore<TagListKey, VersionedCacheEntry<List<Tag>>>(maxEntries)
    /**
     * Serialises the version check, clearing and writing inside store so that two writers cannot
     * interleave them; reads do not take it.
     */
    private val storeMutex = Mutex()
    /**
     * Starts below any real version, so the first accepted write always counts as a new version
     * and sets it.
     */
    private var storedVersion = Long.MIN_VALUE

    init {
        // Captured before launching because a StateFlow replays its current value to a new
        // collector; comparing against this baseline stops that first replay from clearing the
        // cache.
        val readModeBaseline = flow.value
        scope.launch {
            var lastMode = readModeBaseline
            flow.collect { mode ->
                if (mode == lastMode) return@collect
                lastMode = mode
                // Only a real change of mode reaches here, for example a flip from one mode to
                // another and back clears twice.
                clear("read_mode_flip")
            }
        }
    }

    /**
     * One version number covers all cached topics, so a change to any of them, apart from
     * ListOrder, makes every entry stale.
     */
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

        // The stats key leaves out the page, so all pages of one query share a single stats entry.
        val statsKey = TracksStatsKey(filterKey, sortBy, sortDirection, readMode)
        val stats: VersionedCacheEntry<QueryStats>? =
            trackStats.get(statsKey)?.takeIf { entry -> entry.contentVersion == contentVersion }
        // A page hit is returned even when its stats are missing or stale; stats is then
        // null.
        logHit("tracks", filterKey, page, stats != null)

        return CachedTracksPage(
            tracks = cachedPage.value,
            stats = stats?.value,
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
            // When stats is null, any stats entry already stored for this query is kept.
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
        // An empty cache skips the version check and the lock entirely.
        if (maxEntries == 0) return
        // Skip results computed against an outdated content version.
        val current = contentVersion()
        // A result whose version no longer matches the current one was computed against older data
        // and is discarded without touching the stores.
        if (computedAt != current) return
        storeMutex.withLock {
            // Rejects a late writer that passed the earlier check before another writer stored a
            // newer version, for example a write at 5 arriving after 7 is stored.
            if (computedAt < storedVersion) return

            // A newer version invalidates everything stored so far.
            if (computedAt != storedVersion) {
                // With storedVersion 5 and computedAt 7, all stores are emptied and 7 becomes the
                // stored version; further writes at 7 then add to the stores without clearing.
                clearStores()
                storedVersion = computedAt
            }
            write()
        }
    }

    /**
     * Leaves storedVersion as it is, so after a clear, writes at the same version are still
     * accepted without another wipe.
     */
    private suspend fun clearStores() {
        trackPages.clear()
        trackStats.clear()
        tagLists.clear()
    }

    /**
     * Also runs on each read-mode flip with reason read_mode_flip; the debug line is written only
     * when isConfigured() is true.
     */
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
        // Logs the hash of filterKey instead of the key itself, and page -1 stands for lookups
        // with no page, such as tag lists.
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
        // Same format as a hit without statsCached, gated the same way on isConfigured().
        logger.d {
            "miss namespace=$namespace filterHash=${filterKey.hashCode()} page=${page ?: -1}"
        }
    }
}
