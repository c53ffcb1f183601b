/*
 * Pages tags for the Paging library using raw queries that FilterQueryBuilder builds from the sort
 * filter and read mode. Keys are page indices of DEFAULT_PAGE_SIZE tags. The first load fetches a
 * total tag count, which this instance then keeps. Each load clamps the requested page to the last
 * page of that total and turns it into an offset. It then runs the load query, builds the tags and
 * drops any that are not user-visible in the read mode.
 */
package com.velnoro.p3.data.room.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.isUserVisibleIn
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.filtering.SortFilter

class FilteredTagPagingSource(
    private val tagDao: TagDao,
    private val sortFilter: SortFilter,
    private val entityBuilders: EntityBuilders,
    private val readMode: ReadMode,
) : PagingSource<Int, Tag>() {

    /**
     * Jumping works because each page reports itemsBefore and itemsAfter, so the library can place
     * placeholders and restart at any page.
     */
    override val jumpingSupported = true

    /**
     * Set on the first load and never reset, so a change in the count is only seen by a new
     * instance.
     */
    private var totalCount: Int? = null

    override suspend fun load(
        params: LoadParams<Int>,
    ): LoadResult<Int, Tag> {
        return try {
            // The key is a page index, not an item offset; a null key on the first load means page
            // 0.
            val page = params.key ?: 0
            val pageSize = params.loadSize

            // Lazily fetch the total count once
            if (totalCount == null) {
                val countQuery = FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode)
                    .buildTagStatsQuery(sortFilter.filterNode)
                totalCount = tagDao.getTagStatsRaw(countQuery).totalTagCount
            }

            val total = totalCount

            // Clamp the requested page to the last page of the known total.
            val maxPage = if (total != null && total > 0) {
                (total - 1) / DEFAULT_PAGE_SIZE
            } else {
                // With an unknown or zero total, maxPage is the requested page itself, so the
                // clamp below leaves the page as it is.
                page
            }

            val clampedPage = page.coerceIn(0, maxPage)

            // The offset is measured in DEFAULT_PAGE_SIZE pages while the limit is loadSize; for
            // example, page 2 gives offset 60.
            val clampedOffset = clampedPage * DEFAULT_PAGE_SIZE

            val loadQuery = FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode)
                .buildLoadTagQuery(
                    filterNode = sortFilter.filterNode,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    pageSize = pageSize,
                    offset = clampedOffset,
                )

            val entries = tagDao.getTagsRaw(loadQuery)
            val allTags = entityBuilders.buildTags(entries)
            // The visibility filter runs after the SQL limit, so a page can hold fewer than
            // pageSize tags.
            val tags = allTags.filter { it.isUserVisibleIn(readMode) }

            // Number of fixed-size pages covered by this load.
            val pagesLoadedInThisBatch = (pageSize + DEFAULT_PAGE_SIZE - 1) / DEFAULT_PAGE_SIZE
            // A large load covers several pages: with pageSize 90 at page 0 and maxPage 9, pages 0
            // to 2 are covered, 2 < 9, so nextKey is 3. A short result ends paging.
            val nextKey = if (tags.size >= pageSize &&
                clampedPage + pagesLoadedInThisBatch - 1 < maxPage) {
                clampedPage + pagesLoadedInThisBatch
            } else null

            // For total 75 at page 2 (offset 60) with 15 tags, itemsAfter is 75 - 60 - 15 = 0;
            // prevKey always steps back one page.
            LoadResult.Page(
                data = tags,
                prevKey = if (clampedPage == 0) null else clampedPage - 1,
                nextKey = nextKey,
                itemsBefore = clampedOffset,
                itemsAfter = total?.let { (it - clampedOffset - tags.size).coerceAtLeast(0) } ?: 0,
            )
        } catch (e: Exception) {
            // Any failure in counting, querying or building is returned as an error result rather
            // than thrown.
            LoadResult.Error(e)
        }
    }

    /**
     * Maps the anchor to its page; for example, anchor 95 gives page 3.
     */
    override fun getRefreshKey(state: PagingState<Int, Tag>): Int? {
        return state.anchorPosition?.let { anchor ->
            anchor / DEFAULT_PAGE_SIZE
        }
    }
}
