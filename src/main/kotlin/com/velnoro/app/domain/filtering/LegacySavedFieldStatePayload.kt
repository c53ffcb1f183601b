/*
 * Serializable record of a filter field's key, operator and string value and tag-id lists; missing
 * lists decode as empty.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

@Serializable
internal data class LegacySavedFieldStatePayload(
    val fieldKey: String,
    val operator: String,
    val values: List<String> = emptyList(),
    val selectedTagIds: List<String> = emptyList(),
) {
    /**
     * The empty companion object lets extension functions be called on the type name.
     */
    companion object
}
