package com.velnoro.app.domain.filtering

import arrow.core.Either
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface for the filter *persistence* layer: saved-filter CRUD and the reactive
 * saved-filter flow ([observeFilters]).
 */
interface SavedFilterRepository {
    fun observeFilters(): Flow<List<SavedFilter>>

    /**
     * Returns a FilterSentinel on the left instead of a SavedFilter; payload, pinning and group
     * are optional.
     */
    suspend fun saveFilter(
        name: String,
        expressionJson: String,
        payload: SavedUiFilterPayload? = null,
        isPinned: Boolean = false,
        group: String? = null,
    ): Either<FilterSentinel, SavedFilter>

    suspend fun deleteFilter(filter: SavedFilter)

    /**
     * Returns either an UpdateFilterError or the resulting SavedFilter.
     */
    suspend fun updateFilter(filter: SavedFilter): Either<UpdateFilterError, SavedFilter>

    suspend fun deleteSavedFilter(id: String)

    suspend fun getFilters(): List<SavedFilter>
}
