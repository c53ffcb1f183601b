/*
 * Serializable resource where id and type are required, attributes stay untyped JSON, and
 * relationships map names to AppleMusicRelationship entries.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppleMusicResource(
    val id: String,
    val type: String,
    val href: String? = null,
    val attributes: JsonElement? = null,
    val relationships: Map<String, AppleMusicRelationship>? = null
)
