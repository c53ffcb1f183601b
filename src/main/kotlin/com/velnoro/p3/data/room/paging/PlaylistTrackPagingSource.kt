/*
 * Pages one playlist's position rows for Paging 3, with page indices as keys and each index times
 * PAGE_SIZE as the SQL offset. Each load builds the filter SQL with sqlBuilder, fetches the row
 * count once (kept in cachedCount and seeded into statsFlow with zero duration), clamps the
 * requested page to the last page, and runs the page query off the main path. It then loads the
 * parent tracks by ID and maps them with toPlaylistRows. Summed durations come from one background
 * job per instance, launched in prefetchScope, that replaces the statsFlow value when it finishes.
 */
package com.velnoro.p3.data.room.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.RoomRawQuery
import com.velnoro.djlibrary.domain.core.PagingStats
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.bindTypedArgs
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.daos.PlaylistEntryRow
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.domain.sort.SortDirection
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

/**
 * Returns the stored rank unchanged, so every caller orders by the same value.
 */
fun PlaylistEntryRow.canonicalPlaylistOrderRank(): Int = playlistOrderRank

/**
 * Pages the position rows of one playlist ([tagDbKey]) as [PlaylistRow]s, in playlist order unless
 * [sortFilter] names a sort. The filter of [sortFilter] applies to the parent tracks; the count is
 * loaded with the first page, durations in the background once stats are activated.
 */
class PlaylistTrackPagingSource(
    tagDbKey: TagDbKey,
    sourceKey: Source,
    private val positionDao: SourceTrackPlaylistPositionDao,
    internal val trackDao: TrackDao,
    private val entityBuilders: EntityBuilders,
    private val filterHelper: FilterHelper,
    private val sortFilter: SortFilter,
    private val statsFlow: MutableStateFlow<PagingStats?>,
    private val readMode: ReadMode = ReadMode.Current,
    includeLinkedEquivalentTags: Boolean = false,
    private val prefetchScope: CoroutineScope? = null,
) : PagingSource<Int, PlaylistRow>() {
    /**
     * These copies of constructor parameters are read by toPlaylistRows: the key's tagSource and
     * sourceId decide isAvailableInCurrentSource, and the flag decides whether isSiblingTrack is
     * set.
     */
    internal val playlistKey: TagDbKey = tagDbKey
    internal val occurrenceSource: Source = sourceKey
    internal val isLinkedPlaylist: Boolean = includeLinkedEquivalentTags

    /**
     * Built once; buildFilterSql is called again on every load and by the duration job.
     */
    private val sqlBuilder = PlaylistQuerySqlBuilder(
        playlistKey = tagDbKey,
        filterHelper = filterHelper,
        filterNode = sortFilter.filterNode,
        scope = sortFilter.visibilityScope,
        mode = readMode,
    )

    /**
     * Jumping works because keys are plain page indices and each page reports itemsBefore and,
     * once the count is known, itemsAfter.
     */
    override val jumpingSupported: Boolean = true

    /**
     * Set by the first load whose count query returns a row; later loads reuse it instead of
     * querying again.
     */
    private var cachedCount: Int? = null
    /**
     * statsActivated records the activateDeferredStats call, and statsStarted makes sure the
     * duration job launches at most once per instance.
     */
    private val statsActivated = AtomicBoolean(false)
    private val statsStarted = AtomicBoolean(false)
    private var statsJob: Job? = null

    override fun getRefreshKey(state: PagingState<Int, PlaylistRow>): Int? {
        val anchorPosition = state.anchorPosition ?: return null
        // With a page size of 50, anchor 130 gives 130 / 50 - 1 = 1, one page before the anchor's
        // page 2, so a larger refresh load can cover the anchor; anchors on page 0 give -1,
        // coerced to 0.
        return (anchorPosition / PAGE_SIZE - 1).coerceAtLeast(0)
    }

    fun activateDeferredStats() {
        // compareAndSet turns repeated calls into no-ops.
        if (!statsActivated.compareAndSet(false, true)) return
        startDurationStatsIfNeeded()
    }

    fun cancelActiveReads() {
        // Invalidating also makes ensureLoadActive throw in any load still running.
        statsJob?.cancel()
        invalidate()
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, PlaylistRow> {
        return try {
            // A null key is the initial load, which starts at page 0.
            val requestedPage = params.key ?: 0
            val loadSize = params.loadSize
            val filterSql = sqlBuilder.buildFilterSql()
            // If the count query returns null, count stays null and the next load tries again.
            val count = cachedCount ?: fetchCountStats(this, statsQuery(filterSql, withDuration = false))
                ?.totalTrackCount
                ?.also { total ->
                    cachedCount = total
                    // Seeds the flow only when it is empty, so a duration result already published
                    // is not overwritten by a zero duration.
                    if (statsFlow.value == null) statsFlow.value = PagingStats(total, 0L)
                }
            // With count 120 and page size 50, lastPageIndex is 119 / 50 = 2, so a request for
            // page 5 is clamped to 2; with count 0 or unknown, the requested page is used as is.
            val lastPageIndex = if (count != null && count > 0) (count - 1) / PAGE_SIZE else requestedPage
            val page = if (count == null) requestedPage else requestedPage.coerceIn(0, lastPageIndex)
            // The source is checked before and after the query so that a load on an invalidated
            // source stops instead of returning a page.
            val entries = withContext(Dispatchers.Default) {
                ensureLoadActive()
                // The limit is loadSize, which can span several pages on the initial load, while
                // the offset stays aligned to page starts.
                positionDao.getPlaylistTracksPageRaw(pageQuery(filterSql, loadSize, page * PAGE_SIZE))
                    .also { ensureLoadActive() }
            }
            // distinct fetches a track only once even when it appears at several playlist
            // positions.
            val parentIds = entries.map { it.parentTrackId }.distinct()
            val tracksById = entityBuilders.buildEntangledTracks(trackDao.getTracksByIds(parentIds))
                .associateBy { it.trackId }
            ensureLoadActive()
            val rows = toPlaylistRows(entries, tracksById, this)
            if (statsActivated.get() || prefetchScope != null) startDurationStatsIfNeeded()

            val itemsBefore = page * PAGE_SIZE
            // The next key skips every page this load covered, rounded up: with page size 50,
            // loadSize 150 advances 3 pages and loadSize 60 advances 2.
            val nextPage = page + (loadSize + PAGE_SIZE - 1) / PAGE_SIZE
            // nextKey is null after a short page or past the last page; itemsAfter counts entries,
            // not rows, so dropped rows do not shift later pages.
            LoadResult.Page(
                data = rows,
                prevKey = if (page == 0) null else page - 1,
                nextKey = if (entries.size >= loadSize && (count == null || nextPage <= lastPageIndex)) nextPage else null,
                itemsBefore = itemsBefore,
                itemsAfter = if (count == null) LoadResult.Page.COUNT_UNDEFINED
                else (count - itemsBefore - entries.size).coerceAtLeast(0),
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation, including the invalidation signal from ensureLoadActive,
            // is not turned into a LoadResult.Error.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    private fun startDurationStatsIfNeeded() {
        // Without a scope no duration job runs, and statsFlow keeps the count with zero duration.
        val scope = prefetchScope ?: return
        if (!statsStarted.compareAndSet(false, true)) return
        statsJob = scope.launch {
            val filterSql = sqlBuilder.buildFilterSql()
            // A null result leaves statsFlow as it was.
            fetchDurationStats(this@PlaylistTrackPagingSource, statsQuery(filterSql, withDuration = true))
                ?.let { statsFlow.value = it }
        }
    }

    /** Page of [PlaylistEntryRow]s: the playlist's rows that pass the filter, in the chosen order. */
    private fun pageQuery(filterSql: PlaylistFilterSql, limit: Int, offset: Int): RoomRawQuery {
        // A sort applies only when a key is set and the direction is not NONE; otherwise rows
        // follow playlistOrderRank.
        val sorted = sortFilter.sortBy != null && sortFilter.sortDirection != SortDirection.NONE
        // The tracks table is joined only when a sort or filter needs it; plain playlist order
        // reads just positions and source tracks.
        val needsTracks = sorted || filterSql.trackIdPredicate != null || filterSql.whereClause.sql.isNotBlank()
        val where = if (needsTracks) sqlBuilder.playlistBaseWhere(filterSql) else sqlBuilder.playlistTagWhere()
        // Argument order follows the placeholders in the SQL: the CTE's track ID args, then the
        // playlist args, then the filter's args, and finally limit and offset for LIMIT ? OFFSET
        // ?.
        val args = (if (needsTracks) filterSql.trackIdArgs + sqlBuilder.playlistArgs() + filterSql.whereClause.args
        else sqlBuilder.playlistArgs()) + listOf(limit, offset)
        val orderBy = if (sorted) {
            FilterQueryBuilder(readMode = readMode, visibilityScope = sortFilter.visibilityScope)
                .orderBy(sortFilter.sortBy, sortFilter.sortDirection)
        } else {
            "playlistOrderRank ASC"
        }
        // ROW_NUMBER runs after WHERE but before LIMIT, so playlistOrderRank is the 1-based rank
        // by position among the rows that pass the filter, whatever the sort. The LEFT JOIN keeps
        // rows that have no tag row, and COALESCE then falls back to the position's own status.
        val sql = """
            ${filterSql.ctePrefix}
            SELECT
                st.parent_track_id AS parentTrackId,
                stpp.source_track_id AS sourceTrackId,
                st.source_type AS trackSourceType,
                st.source_id AS trackSourceId,
                st.id_at_source AS idAtSource,
                stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
                stpp.position AS position,
                ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
                stpp.added_at AS addedAt,
                stpp.tag_source AS tagSource,
                stpp.source_id AS sourceId,
                stpp.tag_id_at_source AS tagIdAtSource,
                COALESCE(stt.status, stpp.status) AS membershipStatus
            FROM source_track_playlist_positions stpp
            INNER JOIN source_tracks st ON st.id = stpp.source_track_id
            ${if (needsTracks) "INNER JOIN tracks ON tracks.track_id = st.parent_track_id" else ""}
            LEFT JOIN source_track_tags stt
                ON stt.source_track_id = stpp.source_track_id
                AND stt.tag_source = stpp.tag_source
                AND stt.source_id = stpp.source_id
                AND stt.tag_id_at_source = stpp.tag_id_at_source
            WHERE $where
            ORDER BY $orderBy
            LIMIT ? OFFSET ?
        """.trimIndent()
        return RoomRawQuery(sql) { statement -> statement.bindTypedArgs(args) }
    }

    /** Count of the playlist's rows that pass the filter and, with [withDuration], their summed durations. */
    private fun statsQuery(filterSql: PlaylistFilterSql, withDuration: Boolean): RoomRawQuery {
        // Summing durations reads tracks.duration_seconds, so withDuration forces the tracks join.
        val needsTracks = withDuration || filterSql.trackIdPredicate != null || filterSql.whereClause.sql.isNotBlank()
        val where = if (needsTracks) sqlBuilder.playlistBaseWhere(filterSql) else sqlBuilder.playlistTagWhere()
        val args = if (needsTracks) filterSql.trackIdArgs + sqlBuilder.playlistArgs() + filterSql.whereClause.args
        else sqlBuilder.playlistArgs()
        // COALESCE turns the NULL sum of zero rows into 0.
        val duration = if (withDuration) "COALESCE(SUM(tracks.duration_seconds), 0)" else "0"
        val sql = """
            ${filterSql.ctePrefix}
            SELECT COUNT(*) AS totalTrackCount, $duration AS totalDuration
            FROM source_track_playlist_positions stpp
            INNER JOIN source_tracks st ON st.id = stpp.source_track_id
            ${if (needsTracks) "INNER JOIN tracks ON tracks.track_id = st.parent_track_id" else ""}
            WHERE $where
        """.trimIndent()
        return RoomRawQuery(sql) { statement -> statement.bindTypedArgs(args) }
    }

    private suspend fun ensureLoadActive() {
        coroutineContext.ensureActive()
        // Checking invalid stops a load after invalidate even when its coroutine has not been
        // cancelled.
        if (invalid) throw CancellationException("PagingSource invalidated")
    }

    companion object {
        private const val PAGE_SIZE = DEFAULT_PAGE_SIZE

        /**
         * Membership states of rows that a linked playlist shows on behalf of its siblings: rows
         * still waiting to be added to this playlist's own source.
         */
        val SIBLING_TRACK_STATUSES: Set<CrossRefStatus> = setOf(CrossRefStatus.PENDING_ADDITION)
    }
}
