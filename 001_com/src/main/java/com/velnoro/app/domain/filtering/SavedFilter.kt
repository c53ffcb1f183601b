package com.velnoro.app.domain.filtering

/**
 * Domain model for a saved filter.
 *
 * A saved filter holds:
 * - id: Identifier of the saved filter
 * - name: Display name
 * - filter: The filter expression
 * - isDefault / isPinned: Flags for default and pinned filters
 * - ui: Optional UI payload
 */
data class SavedFilter(
    val id: String,
    val name: String,
    val filter: String,
    val isDefault: Boolean = false,
    val isPinned: Boolean = false,
    val ui: SavedUiFilterPayload? = null,
)
