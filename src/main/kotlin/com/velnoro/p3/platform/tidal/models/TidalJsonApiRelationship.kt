package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Relationship resource linkage in Tidal JSON:API.
 */
@Serializable
data class TidalJsonApiRelationship(
    val data: JsonElement? = null
)
