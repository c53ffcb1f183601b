package com.velnoro.app.domain.filtering

/**
 * A single legacy filter row: an optional conjunction and field key, an operator,
 * its values and the selected ids.
 */
internal data class LegacyCandidateRow(
    val conjunction: String?,
    val fieldKey: String?,
    val operator: String,
    val values: List<String>,
    val selectedIds: List<String>,
)
