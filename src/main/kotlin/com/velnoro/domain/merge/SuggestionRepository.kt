/*
 * Exposes album-merge suggestions as paged and count flows, with suspending lookups and status
 * changes; dismiss, keep-separate and restore each take a caller-supplied updatedAt value.
 */
package com.velnoro.domain.merge

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow

/**
 * Minimal interface for reading and mutating album-merge suggestions.
 */
interface SuggestionRepository {
    /**
     * loadPage maps each batch of snapshots to caller items of type T.
     */
    fun <T : Any> suggestions(
        loadPage: suspend (List<MergeSuggestionSnapshot>) -> List<T>,
    ): Flow<PagingData<T>>

    fun observePendingCount(): Flow<Int>

    fun observeAutoMergeableCount(minScore: Double): Flow<Int>

    fun observePendingCountInRange(minScore: Double, maxScore: Double): Flow<Int>

    fun observePendingCountForTrack(trackId: Long): Flow<Int>

    fun observePendingCountForSourceTypes(sourceTypeIds: List<String>): Flow<Int>

    /**
     * limit bounds how many pending snapshots are fetched.
     */
    suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestionSnapshot>

    suspend fun findPendingSuggestionById(id: Long): MergeSuggestionSnapshot?

    suspend fun dismissSuggestion(id: Long, updatedAt: Long)

    suspend fun keepSuggestionSeparate(id: Long, updatedAt: Long)

    suspend fun restoreSuggestion(id: Long, updatedAt: Long)

    fun refresh()
}
