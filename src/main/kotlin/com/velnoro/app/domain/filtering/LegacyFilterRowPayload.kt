package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** Filter row state. */
@Serializable
internal data class LegacyFilterRowPayload(
    val conjunction: String? = null,
    val fieldKey: String? = null,
    val columnKey: String? = null,
    val operator: String,
    val values: List<String> = emptyList(),
    val rawValue: String? = null,
    /** Multi-select entity picks */
    val selectedIds: List<String> = emptyList(),
    val selectedTagIds: List<String> = emptyList(),
)
