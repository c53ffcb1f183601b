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
     * Returns a FilterOutcome on the left instead of a SavedFilter; payload, default flag and id
     * are optional.
     */
    suspend fun saveFilter(
        name: String,
        expression: String,
        uiPayload: SavedUiFilterPayload? = null,
        isDefault: Boolean = false,
        filterId: String? = null,
    ): Either<FilterOutcome, SavedFilter>

    suspend fun deleteFilter(filter: SavedFilter)

    /**
     * Returns either a FilterSentinel or the resulting SavedFilter.
     */
    suspend fun updateFilter(filter: SavedFilter): Either<FilterSentinel, SavedFilter>

    suspend fun deleteSavedFilter(id: String)

    suspend fun getFilters(): List<SavedFilter>
}
