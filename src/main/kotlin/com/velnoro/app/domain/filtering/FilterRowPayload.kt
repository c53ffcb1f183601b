package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/**
 * One row of a filter as persisted in the typed payload. Parses from either the `fieldKey` row
 * shape or the `columnKey` + raw value shape.
 *
 * [conjunction] links this row to its neighbour. [fieldKey]/[values]/[operator] describe the
 * condition; [selectedIds] carries ID-list selections.
 */
@Serializable
data class FilterRowPayload(
    val conjunction: String?,
    val fieldKey: String? = null,
    val operator: String,
    val values: List<String> = emptyList(),
    val selectedIds: List<String> = emptyList(),
    // Alternative shape: raw value + tag ids, read through [resolveFieldKey], [resolveValues] and [resolveSelectedIds].
    val columnKey: String? = null,
    val rawValue: String? = null,
    val selectedTagIds: List<String> = emptyList(),
)
