/*
 * Serializable group of filter rows; absent fields decode as a null id, the "AllTrue" operator and
 * no rows.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

@Serializable
data class AdvancedFilterGroupPayload(
    val id: String? = null,
    val operator: String = "AllTrue",
    val rows: List<FilterRowPayload> = emptyList(),
)
