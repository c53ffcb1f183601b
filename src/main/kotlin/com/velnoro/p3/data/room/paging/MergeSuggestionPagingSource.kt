/*
 * Pages pending merge suggestions from the DAO by page index and turns each batch of entities into
 * items through loadPage. The pending count is fetched once per instance and bounds keys, next key
 * and placeholder counts.
 */
package com.velnoro.p3.data.room.paging

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import java.util.concurrent.CancellationException

const val MERGE_SUGGESTIONS_PAGE_SIZE = 100

class MergeSuggestionPagingSource<T : Any>(
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val loadPage: suspend (List<MergeSuggestionEntity>) -> List<T>
) : PagingSource<Int, T>() {

    /**
     * Set on the first load and never refreshed, so this instance does not see later changes to
     * the count.
     */
    private var totalCount: Int? = null

    override fun getRefreshKey(state: PagingState<Int, T>): Int? {
        // For example, anchor 250 gives key 2.
        return state.anchorPosition?.let { anchor ->
            (anchor / MERGE_SUGGESTIONS_PAGE_SIZE)
        }
    }

    // Keys are page indexes in units of MERGE_SUGGESTIONS_PAGE_SIZE rows.
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        return try {
            val pageIndex = params.key ?: 0
            val loadSize = params.loadSize

            if (totalCount == null) {
                totalCount = mergeSuggestionDao.countPendingSuggestions()
            }
            val count = totalCount ?: 0

            // With 250 rows this is (249)/100 = 2; with 0 rows it is 0.
            val lastPageIndex = if (count > 0) (count - 1) / MERGE_SUGGESTIONS_PAGE_SIZE else 0
            // Keys past either end are clamped to the first or last page.
            val safeIndex = pageIndex.coerceIn(0, lastPageIndex)

            val offset = safeIndex * MERGE_SUGGESTIONS_PAGE_SIZE
            val suggestions = mergeSuggestionDao.getPendingSuggestionsPage(
                loadSize,
                offset
            )

            val data = loadPage(suggestions)

            // Ceiling division: loadSize 300 gives 3 pages, and 100 gives 1.
            val pagesConsumed = (loadSize + MERGE_SUGGESTIONS_PAGE_SIZE - 1) / MERGE_SUGGESTIONS_PAGE_SIZE
            // With 250 rows, key 0 and loadSize 100: 0+1-1 = 0 < 2, so the next key is 1. A short
            // batch ends paging.
            val nextKey = if (suggestions.size >= loadSize && safeIndex + pagesConsumed - 1 < lastPageIndex) {
                safeIndex + pagesConsumed
            } else null
            val prevKey = if (safeIndex == 0) null else safeIndex - 1
            // At key 2 with 250 rows and 50 returned: 250-200-50 = 0.
            val itemsAfter = (count - offset - suggestions.size).coerceAtLeast(0)

            LoadResult.Page(
                data = data,
                prevKey = prevKey,
                nextKey = nextKey,
                itemsBefore = offset,
                itemsAfter = itemsAfter
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an Error page.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    override val jumpingSupported: Boolean get() = true
}
