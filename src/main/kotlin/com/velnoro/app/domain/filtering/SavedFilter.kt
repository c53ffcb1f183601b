package com.velnoro.app.domain.filtering

/**
 * Domain model for a saved filter.
 *
 * A saved filter holds:
 * - filterId: Identifier of the saved filter
 * - filterName: Display name
 * - filterExpression: The filter expression
 * - isDefault / isPinned: Flags for default and pinned filters
 * - uiPayload: Optional UI payload
 */
data class SavedFilter(
    val filterId: String,
    val filterName: String,
    val filterExpression: String,
    val isDefault: Boolean = false,
    val isPinned: Boolean = false,
    val uiPayload: SavedUiFilterPayload? = null,
)
