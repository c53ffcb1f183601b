/*
 * Decodes one collection note: JSON field_id maps to fieldId, and a note without a value key
 * decodes with value as null.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionNote(
    @SerialName("field_id") val fieldId: Int,
    val value: String? = null
)
