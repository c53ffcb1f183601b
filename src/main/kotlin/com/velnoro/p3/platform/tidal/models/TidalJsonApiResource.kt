/*
 * Holds one decoded JSON:API resource, keeping its attributes as untyped JSON.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Absent attributes or relationships decode to null thanks to their defaults.
 */
@Serializable
data class TidalJsonApiResource(
    val type: String,
    val id: String,
    val attributes: JsonElement? = null,
    val relationships: Map<String, TidalJsonApiRelationship>? = null
)
