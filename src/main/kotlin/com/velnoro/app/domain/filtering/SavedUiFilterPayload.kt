/*
 * Holds a saved filter setup as serializable data: target surface, basic rows, advanced rows and
 * groups with their joining operator, and an optional icon.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so payloads missing any field still decode.
 */
@Serializable
data class SavedUiFilterPayload(
    val surface: FilterSurface = FilterSurface.Tracks,
    val rows: List<FilterRowPayload> = emptyList(),
    val advancedRows: List<FilterRowPayload> = emptyList(),
    val advancedGroupOperator: String = "AllTrue",
    val advancedGroups: List<AdvancedFilterGroupPayload> = emptyList(),
    val iconKey: String? = null
)
