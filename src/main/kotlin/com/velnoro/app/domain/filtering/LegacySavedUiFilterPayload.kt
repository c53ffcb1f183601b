/*
 * Holds a saved UI filter setup as a kotlinx-serializable record, nesting row, field-state and
 * tree payloads.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks any key falls back to empty, false or
 * null.
 */
@Serializable
internal data class LegacySavedUiFilterPayload(
    val surface: String? = null,
    val rows: List<LegacyFilterRowPayload> = emptyList(),
    val showDuplicatesOnly: Boolean = false,
    val barFieldKeys: List<String> = emptyList(),
    val hiddenFieldKeys: List<String> = emptyList(),
    val fieldStates: List<LegacySavedFieldStatePayload> = emptyList(),
    val advancedTree: LegacySavedFilterTreeNodePayload? = null,
    val iconKey: String? = null
) {
    companion object
}
