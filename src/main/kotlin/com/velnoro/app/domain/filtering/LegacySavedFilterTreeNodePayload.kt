/*
 * Holds one node of a saved filter tree in serializable form, with child nodes of the same type
 * nesting to any depth.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key: absent lists become
 * empty and absent strings become null.
 */
@Serializable
internal data class LegacySavedFilterTreeNodePayload(
    val id: String? = null,
    val conjunction: String? = null,
    val fieldKey: String? = null,
    val operator: String? = null,
    val values: List<String> = emptyList(),
    val selectedTagIds: List<String> = emptyList(),
    val children: List<LegacySavedFilterTreeNodePayload> = emptyList()
)
