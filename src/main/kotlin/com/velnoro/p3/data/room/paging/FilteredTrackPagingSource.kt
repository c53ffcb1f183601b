/*
 * Pages EntangledTrack rows for a SortFilter using FilterResultCache and raw Room queries; keys
 * are indices of PAGE_SIZE-track pages. Each load expands linked-tag filters and splits out
 * explicit track ids. It then serves the page from the cache, or else counts if needed, clamps the
 * page, queries, builds entities and writes each PAGE_SIZE chunk back to the cache. Query stats,
 * including the total count, are loaded either inline or as a single job on backgroundStatsScope.
 * They are published to queryStatsState and cached with the content version read before they were
 * computed. Invalidation makes in-flight reads abort through ensureLoadActive.
 */
package com.velnoro.p3.data.room.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.RoomRawQuery
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.cache.cacheKey
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.QueryStats
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.app.domain.filtering.TrackIdFilterExtractor
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.isConfigured
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Unit for keys, offsets and cache pages; one load may span several pages.
 */
private const val PAGE_SIZE = 30
class FilteredTrackPagingSource internal constructor(
    private val trackDao: TrackDao,
    private val sortFilter: SortFilter,
    private val filterHelper: FilterHelper,
    private val entityBuilders: EntityBuilders,
    private val queryStatsState: MutableStateFlow<QueryStats?>,
    private val filterResultCache: FilterResultCache,
    private val readMode: ReadMode = ReadMode.Current,
    private val backgroundStatsScope: CoroutineScope? = null,
    private val pagingRebuildStartedAt: TimeMark? = null,
    private val pagingTraceLabel: String = "",
) : PagingSource<Int, EntangledTrack>() {
    /**
     * A fresh builder per query, carrying the read mode, visibility scope and unexpanded filter
     * node.
     */
    private fun queryBuilder() = FilterQueryBuilder(
        readMode = readMode,
        visibilityScope = sortFilter.visibilityScope,
        filterNode = sortFilter.filterNode,
    )

    /**
     * The arguments a stats query needs, saved by each load so activateDeferredStats can reuse the
     * latest filter.
     */
    private data class StatsRequest(
        val trackIds: Set<Long>?,
        val remainingFilter: FilterNode?,
        val expandedFilterNode: FilterNode?,
    )

    override val jumpingSupported: Boolean = true

    // Query stats for the active filter and the cache content version they were loaded at.
    private var cachedStats: QueryStats? = null

    /**
     * The content version read before cachedStats was computed; stats are attached to cached pages
     * only when this matches the load's version.
     */
    private var cachedStatsVersion: Long? = null

    private var latestStatsRequest: StatsRequest? = null

    /**
     * Ensures at most one background stats job per instance; it is never reset.
     */
    private val statsStarted = AtomicBoolean(false)

    /**
     * Flipped once by activateDeferredStats and then also checked by load before starting the
     * background stats job.
     */
    private val statsActivated = AtomicBoolean(false)

    private val firstPageLogged = AtomicBoolean(false)

    /**
     * Kept so cancelActiveReads can cancel the background stats query.
     */
    private var statsJob: Job? = null

    private val logger = Logger2.getInstance()

    /**
     * Appends the visibility scope name, so the same filter under different scopes gets separate
     * cache entries.
     */
    private fun visibilityAwareFilterKey(filterNode: FilterNode?): String =
        "${filterNode.cacheKey()}:vis:${sortFilter.visibilityScope.name}"

    /**
     * For anchor 95: 95 / 30 = 3, minus 1 gives page 2. A keyed refresh then loads at least 90
     * rows (items 60 to 149), which keeps the anchor inside. Anchors below 30 give page 0.
     */
    override fun getRefreshKey(state: PagingState<Int, EntangledTrack>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        // Restart one page above the anchor's page.
        return (anchorPosition / PAGE_SIZE - 1).coerceAtLeast(0)
    }

    /**
     * Runs at most once. Without a prior load, it falls back to the unexpanded filter with no
     * track ids. startDeferredStatsLoadIfNeeded still does nothing without backgroundStatsScope or
     * when stats are cached.
     */
    fun activateDeferredStats() {
        if (!statsActivated.compareAndSet(false, true)) return
        val request = latestStatsRequest ?: StatsRequest(
            trackIds = null,
            remainingFilter = sortFilter.filterNode,
            expandedFilterNode = sortFilter.filterNode,
        )
        startDeferredStatsLoadIfNeeded(
            request.trackIds,
            request.remainingFilter,
            request.expandedFilterNode,
            visibilityAwareFilterKey(request.expandedFilterNode),
        )
    }

    /**
     * Cancels the stats job, then invalidates, which makes ensureLoadActive throw in any running
     * load.
     */
    fun cancelActiveReads() {
        statsJob?.cancel()
        invalidate()
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, EntangledTrack> {
        return try {
            // Read first, so cache writes and stats from this load are tagged with a version no
            // newer than the data they saw.
            val contentVersion = filterResultCache.contentVersion()
            val loadStartedAt = TimeSource.Monotonic.markNow()
            val requestedPage = params.key ?: 0
            val requestedLoadSize = refreshAwareLoadSize(params)

            // Linked tags are expanded before the cache key is built, so the key reflects the
            // expanded filter.
            val (expandedFilterNode, filterExpansionDuration) = timedValue {
                filterHelper.expandLinkedTagFilters(sortFilter.filterNode)
            }
            // Explicit track ids, when present, let the queries select by id set and apply only
            // the remaining filter.
            val trackIdExtraction = TrackIdFilterExtractor.extractTrackIds(expandedFilterNode)
            latestStatsRequest = StatsRequest(
                trackIds = trackIdExtraction.trackIds,
                remainingFilter = trackIdExtraction.remainingFilter,
                expandedFilterNode = expandedFilterNode,
            )
            val visibilityAwareFilterKey = visibilityAwareFilterKey(expandedFilterNode)
            val cachedPage = filterResultCache.getTracksPage(
                filterKey = visibilityAwareFilterKey,
                sortBy = sortFilter.sortBy,
                sortDirection = sortFilter.sortDirection,
                page = requestedPage,
                readMode = readMode,
            )
            // Cache hit: stats stored with the page are adopted, and any known stats are
            // published.
            if (cachedPage != null) {
                cachedPage.stats?.let {
                    cachedStats = it
                    cachedStatsVersion = contentVersion
                }
                cachedStats?.let { queryStatsState.value = it }
                // Even on a hit, a refresh, or any load without a background scope, computes the
                // count inline when no stats are known.
                resolveCountIfNeeded(
                    isRefreshLoad = params is LoadParams.Refresh,
                    trackIds = trackIdExtraction.trackIds,
                    remainingFilter = trackIdExtraction.remainingFilter,
                    expandedFilterNode = expandedFilterNode,
                    visibilityAwareFilterKey = visibilityAwareFilterKey,
                )
                // Starts the background stats job only if stats are still missing after the steps
                // above.
                val shouldStartCachedStatsLoad = (statsActivated.get() || backgroundStatsScope != null) && cachedStats == null
                if (shouldStartCachedStatsLoad) {
                    startDeferredStatsLoadIfNeeded(
                        trackIds = trackIdExtraction.trackIds,
                        remainingFilter = trackIdExtraction.remainingFilter,
                        expandedFilterNode = expandedFilterNode,
                        filterKey = visibilityAwareFilterKey,
                    )
                }
                // A cached entry holds exactly one PAGE_SIZE chunk, so loadSize is PAGE_SIZE
                // whatever was requested, and nextKey advances by one page.
                return buildPageResult(
                    requestedPage = requestedPage,
                    loadSize = PAGE_SIZE,
                    data = cachedPage.tracks,
                    count = cachedStats?.totalTrackCount,
                ).also {
                    logFirstPageIfNeeded(
                        page = requestedPage,
                        loadSize = requestedLoadSize,
                        rowCount = cachedPage.tracks.size,
                        source = "cache",
                        loadDuration = loadStartedAt.elapsedNow(),
                    )
                }
            }

            // Count first so the requested page can be clamped to the last page.
            resolveCountIfNeeded(
                isRefreshLoad = params is LoadParams.Refresh,
                trackIds = trackIdExtraction.trackIds,
                remainingFilter = trackIdExtraction.remainingFilter,
                expandedFilterNode = expandedFilterNode,
                visibilityAwareFilterKey = visibilityAwareFilterKey,
            )

            // With a background scope on an append or prepend, this can still be null, and the
            // page is then used unclamped.
            val totalCount = cachedStats?.totalTrackCount
            val lastPageIndex = when {
                totalCount != null && totalCount > 0 -> (totalCount - 1) / PAGE_SIZE
                else -> requestedPage
            }
            // For a total of 100, the last page is (100 - 1) / 30 = 3, so a request for page 5
            // becomes page 3 at offset 90.
            val safePage = when {
                totalCount == null -> requestedPage
                else -> requestedPage.coerceIn(0, lastPageIndex)
            }
            val safePositionalOffset = safePage * PAGE_SIZE
            val query = if (trackIdExtraction.trackIds != null) {
                queryBuilder().buildLoadQueryWithTrackIds(
                    trackIds = trackIdExtraction.trackIds,
                    remainingFilter = trackIdExtraction.remainingFilter,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    limit = requestedLoadSize,
                    offset = safePositionalOffset,
                )
            } else {
                queryBuilder().buildLoadQuery(
                    filterNode = expandedFilterNode,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    limit = requestedLoadSize,
                    offset = safePositionalOffset,
                )
            }
            // The durations are Duration.ZERO unless logging is configured.
            val (raw, trackQueryDuration) = timedValue { loadTracksRaw(query) }
            val (tracks, entityBuildDuration) = timedValue {
                // Checked before entity building, so no work is done after invalidation.
                ensureLoadActive()
                entityBuilders.buildEntangledTracks(raw)
            }
            ensureLoadActive()
            // Splits the result into cache pages: 90 rows loaded at page 2 are stored as pages 2,
            // 3 and 4. An empty result still stores one empty page, so the next request for it is
            // a cache hit.
            val pages = tracks.chunked(PAGE_SIZE).ifEmpty { listOf(emptyList()) }
            // Stats go with each page only if computed at this load's content version; otherwise
            // the pages are cached without stats.
            pages.forEachIndexed { index, pageTracks ->
                filterResultCache.putTracksPage(
                    filterKey = visibilityAwareFilterKey,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    page = safePage + index,
                    readMode = readMode,
                    tracks = pageTracks,
                    stats = cachedStats.takeIf { cachedStatsVersion == contentVersion },
                    computedAt = contentVersion,
                )
            }
            // After a query load, missing stats are fetched in the background when a scope exists.
            if (statsActivated.get() || backgroundStatsScope != null) {
                startDeferredStatsLoadIfNeeded(
                    trackIds = trackIdExtraction.trackIds,
                    remainingFilter = trackIdExtraction.remainingFilter,
                    expandedFilterNode = expandedFilterNode,
                    filterKey = visibilityAwareFilterKey,
                )
            }
            if (isConfigured()) {
                logger.info(TAG) {
                    "load page=$safePage loadSize=$requestedLoadSize rows=${raw.size} " +
                        "filterExpansion=$filterExpansionDuration stats=${if (cachedStats != null) "cached" else "deferred"} " +
                        "pageQuery=$trackQueryDuration entityBuild=$entityBuildDuration total=${loadStartedAt.elapsedNow()}"
                }
            }
            // The count read before the query is used, so a background result arriving meanwhile
            // affects only later loads.
            buildPageResult(
                requestedPage = safePage,
                loadSize = requestedLoadSize,
                data = tracks,
                count = totalCount,
            ).also {
                logFirstPageIfNeeded(
                    page = safePage,
                    loadSize = requestedLoadSize,
                    rowCount = tracks.size,
                    source = "query",
                    loadDuration = loadStartedAt.elapsedNow(),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation, including invalidation signalled by ensureLoadActive, is
            // not turned into an error page.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * Skips the clock when logging is not configured.
     */
    private suspend fun <T> timedValue(block: suspend () -> T): Pair<T, Duration> {
        if (!isConfigured()) return block() to Duration.ZERO
        val startedAt = TimeSource.Monotonic.markNow()
        return block() to startedAt.elapsedNow()
    }

    private fun logFirstPageIfNeeded(
        page: Int,
        loadSize: Int,
        rowCount: Int,
        source: String,
        loadDuration: Duration,
    ) {
        // Logs only the first page this instance returns.
        if (!isConfigured() || !firstPageLogged.compareAndSet(false, true)) return
        logger.info(TAG) {
            "first LoadResult.Page after getPagedTracks page=$page loadSize=$loadSize " +
                "rows=$rowCount source=$source load=$loadDuration " +
                "rebuildToFirstPage=${pagingRebuildStartedAt?.elapsedNow()} $pagingTraceLabel"
        }
    }

    /**
     * Counts inline only when no stats are known and either there is no background scope or this
     * is a refresh. Appends and prepends otherwise leave counting to the background job. A failed
     * count leaves cachedStats null, so a later call tries again.
     */
    private suspend fun resolveCountIfNeeded(
        isRefreshLoad: Boolean,
        trackIds: Set<Long>?,
        remainingFilter: FilterNode?,
        expandedFilterNode: FilterNode?,
        visibilityAwareFilterKey: String,
    ) {
        if (cachedStats != null) return

        val shouldCountSynchronously = backgroundStatsScope == null || isRefreshLoad
        if (!shouldCountSynchronously) return

        // Read before the query, so the stats are tagged with a version no newer than the data
        // they counted.
        val contentVersion = filterResultCache.contentVersion()
        val stats = loadQueryStats(trackIds, remainingFilter, expandedFilterNode)
        cachedStats = stats
        cachedStatsVersion = contentVersion
        queryStatsState.value = stats
        stats?.let {
            filterResultCache.putTracksQueryStats(
                filterKey = visibilityAwareFilterKey,
                sortBy = sortFilter.sortBy,
                sortDirection = sortFilter.sortDirection,
                readMode = readMode,
                stats = it,
                computedAt = contentVersion,
            )
        }
    }

    private fun startDeferredStatsLoadIfNeeded(
        trackIds: Set<Long>?,
        remainingFilter: FilterNode?,
        expandedFilterNode: FilterNode?,
        filterKey: String,
    ) {
        // Three guards: a background scope is required, stats must be missing, and only the first
        // caller launches the job.
        val scope = backgroundStatsScope ?: return
        if (cachedStats != null) return
        if (!statsStarted.compareAndSet(false, true)) return

        statsJob = scope.launch {
            val contentVersion = filterResultCache.contentVersion()
            val (stats, statsDuration) = timedValue {
                loadQueryStats(trackIds, remainingFilter, expandedFilterNode)
            }
            if (isConfigured()) {
                logger.info(TAG) {
                    "statsQuery took=$statsDuration stats=${stats?.totalTrackCount ?: "null"} trackIds=${trackIds?.size ?: 0}"
                }
            }
            // A failed query publishes null here. Since statsStarted stays set, only a later
            // inline count on refresh can fill the stats.
            cachedStats = stats
            cachedStatsVersion = contentVersion
            queryStatsState.value = stats
            stats?.let {
                filterResultCache.putTracksQueryStats(
                    filterKey = filterKey,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    readMode = readMode,
                    stats = it,
                    computedAt = contentVersion,
                )
            }
        }
    }

    /**
     * Chooses the stats query: by track ids plus the remaining filter, else by the expanded
     * filter, else unfiltered. Failures other than cancellation yield null.
     */
    private suspend fun loadQueryStats(
        trackIds: Set<Long>?,
        remainingFilter: FilterNode?,
        expandedFilterNode: FilterNode?,
    ): QueryStats? {
        return try {
            // Runs off the caller's dispatcher, and checks for cancellation or invalidation both
            // before and after the query.
            withContext(Dispatchers.Default) {
                ensureLoadActive()
                val stats = if (trackIds != null) {
                    val statsQuery = queryBuilder().buildStatsQueryWithTrackIds(trackIds, remainingFilter)
                    trackDao.getQueryStatsRaw(statsQuery)
                } else if (expandedFilterNode != null) {
                    val statsQuery = queryBuilder().buildStatsQuery(expandedFilterNode)
                    trackDao.getQueryStatsRaw(statsQuery)
                } else {
                    val statsQuery = queryBuilder().buildStatsQuery(null)
                    trackDao.getQueryStatsRaw(statsQuery)
                }
                ensureLoadActive()
                stats
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks before the query and again after it, so rows read by an invalidated source are not
     * built.
     */
    private suspend fun loadTracksRaw(query: RoomRawQuery): List<TrackEntity> = withContext(Dispatchers.Default) {
        ensureLoadActive()
        trackDao.getTracksRaw(query).also { ensureLoadActive() }
    }

    /**
     * Covers both coroutine cancellation and invalidation of this source, and reports both as
     * CancellationException.
     */
    private suspend fun ensureLoadActive() {
        coroutineContext.ensureActive()
        if (invalid) throw CancellationException("PagingSource invalidated")
    }

    /**
     * Only a keyed refresh is widened; for example, loadSize 60 becomes 90, covering three pages
     * around the refresh key.
     */
    private fun refreshAwareLoadSize(
        params: LoadParams<Int>,
    ): Int {
        return if (params is LoadParams.Refresh && params.key != null) {
            // Keyed refreshes load at least three pages.
            max(params.loadSize, PAGE_SIZE * 3)
        } else {
            params.loadSize
        }
    }

    /**
     * Clamps the page again and skips nextKey past every page the load covered. For count 100,
     * page 0, loadSize 90 and 90 rows, nextKey is 3 and itemsAfter is 10. With no count,
     * itemsAfter is COUNT_UNDEFINED and only a full load gets a nextKey.
     */
    private fun buildPageResult(
        requestedPage: Int,
        loadSize: Int,
        data: List<EntangledTrack>,
        count: Int?,
    ): LoadResult.Page<Int, EntangledTrack> {
        val lastPageIndex = when {
            count != null && count > 0 -> (count - 1) / PAGE_SIZE
            else -> requestedPage
        }
        val safeRequestedPage = when {
            count == null -> requestedPage
            else -> requestedPage.coerceIn(0, lastPageIndex)
        }
        val itemsBefore = safeRequestedPage * PAGE_SIZE
        val canAppendMore = data.size >= loadSize
        val nextPageIndex = safeRequestedPage + ((loadSize + PAGE_SIZE - 1) / PAGE_SIZE)
        val nextKey = if (canAppendMore && (count == null || nextPageIndex <= lastPageIndex)) {
            nextPageIndex
        } else {
            null
        }
        val prevKey = if (safeRequestedPage == 0) null else safeRequestedPage - 1
        val itemsAfter = when {
            count == null -> LoadResult.Page.COUNT_UNDEFINED
            else -> (count - itemsBefore - data.size).coerceAtLeast(0)
        }
        return LoadResult.Page(
            data = data,
            prevKey = prevKey,
            nextKey = nextKey,
            itemsBefore = itemsBefore,
            itemsAfter = itemsAfter,
        )
    }


    private companion object {
        const val TAG = "FilteredTrackPagingSource"
        const val REFRESH_WINDOW_PAGES = 3
    }
}

/**
 * Used by FilteredTagPagingSource for its page-to-offset math.
 */
const val DEFAULT_PAGE_SIZE = 30
