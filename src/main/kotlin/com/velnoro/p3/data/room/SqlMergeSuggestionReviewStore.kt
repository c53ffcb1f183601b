/*
 * Exposes merge suggestions stored through the DAO to the domain layer as snapshots, offering a
 * paged stream, live counts, single lookups and status changes. Each entity is turned into a
 * snapshot by toSnapshot before it leaves this class. The pager's factory records every new paging
 * source in a shared field, so refresh can invalidate the latest one and make the pager build a
 * fresh source.
 */
package com.velnoro.p3.data.room

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus
import com.velnoro.p3.data.room.paging.MergeSuggestionPagingSource
import com.velnoro.domain.merge.MergeSuggestionSnapshot
import com.velnoro.domain.merge.SuggestionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Implementation of [SuggestionRepository] backed by [MergeSuggestionDao].
 *
 * Uses [MergeSuggestionPagingSource] for Paging 3 pagination; [refresh]
 * invalidates the active paging source.
 */
class SqlMergeSuggestionReviewStore(
    private val mergeSuggestionDao: MergeSuggestionDao,
) : SuggestionRepository {

    /**
     * Holds only the source most recently built by any pager from suggestions, so with several
     * collectors refresh invalidates just that last one.
     */
    private var currentPagingSource: MergeSuggestionPagingSource<*>? = null

    override fun <T : Any> suggestions(
        loadPage: suspend (List<MergeSuggestionSnapshot>) -> List<T>
    ): Flow<PagingData<T>> {
        // The first load and each later page ask for 100 rows; with placeholders off, the paged
        // list holds only loaded items. Entities become snapshots before loadPage maps them to T.
        return Pager(
            config = PagingConfig(pageSize = 100, enablePlaceholders = false, initialLoadSize = 100),
            pagingSourceFactory = {
                MergeSuggestionPagingSource(mergeSuggestionDao) { entities ->
                    loadPage(entities.map { it.toSnapshot() })
                }.also { currentPagingSource = it }
            },
        ).flow
    }

    override fun observePendingCount(): Flow<Int> =
        mergeSuggestionDao.observePendingCount()

    override fun observeAutoMergeableCount(minScore: Double): Flow<Int> =
        mergeSuggestionDao.observeAutoMergeableCount(minScore)

    override fun observePendingCountInRange(minScore: Double, maxScore: Double): Flow<Int> =
        mergeSuggestionDao.observePendingCountInRange(minScore, maxScore)

    override fun observePendingCountForTrack(trackId: Long): Flow<Int> =
        mergeSuggestionDao.observePendingCountForTrack(trackId)

    override fun observePendingCountForSourceTypes(sourceTypeIds: List<String>): Flow<Int> {
        // An empty id list yields a single emission of 0 without querying the DAO.
        if (sourceTypeIds.isEmpty()) return flowOf(0)
        return mergeSuggestionDao.observePendingCountForSourceTypes(sourceTypeIds)
    }

    override suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestionSnapshot> =
        mergeSuggestionDao.getPendingSuggestions(limit).map { it.toSnapshot() }

    /**
     * A suggestion that exists but is not PENDING returns null, just like a missing id.
     */
    override suspend fun findPendingSuggestionById(id: Long): MergeSuggestionSnapshot? =
        mergeSuggestionDao.findSuggestionById(id)
            ?.takeIf { it.status == MergeSuggestionStatus.PENDING }
            ?.toSnapshot()

    /**
     * Sets TEMPORARILY_DISMISSED, whereas keepSuggestionSeparate sets DISMISSED; both stamp the
     * given updatedAt.
     */
    override suspend fun dismissSuggestion(id: Long, updatedAt: Long) {
        mergeSuggestionDao.updateStatus(id, MergeSuggestionStatus.TEMPORARILY_DISMISSED, updatedAt)
    }

    override suspend fun keepSuggestionSeparate(id: Long, updatedAt: Long) {
        mergeSuggestionDao.updateStatus(id, MergeSuggestionStatus.DISMISSED, updatedAt)
    }

    /**
     * Relies on the DAO query alone; no status check happens here first.
     */
    override suspend fun restoreSuggestion(id: Long, updatedAt: Long) {
        mergeSuggestionDao.restoreDismissedSuggestion(id, updatedAt)
    }

    /**
     * Invalidates the active [MergeSuggestionPagingSource] so the pager
     * creates a new one via the pagingSourceFactory.
     * No-op if no paging source is currently active.
     */
    override fun refresh() {
        currentPagingSource?.invalidate()
    }
}

/**
 * Copies only the id, both track ids and the score; no other entity field reaches the snapshot.
 */
private fun MergeSuggestionEntity.toSnapshot() = MergeSuggestionSnapshot(
    id = id,
    trackIdA = trackIdA,
    trackIdB = trackIdB,
    score = score,
)
