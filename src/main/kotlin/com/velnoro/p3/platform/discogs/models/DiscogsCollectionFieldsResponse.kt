/*
 * Wraps a list of fields; a missing fields key decodes as an empty list.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionFieldsResponse(
    val fields: List<DiscogsCollectionField> = emptyList()
)
