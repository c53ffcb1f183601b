/*
 * Serializable holder for one relationship: untyped JSON data, plus href and next strings that
 * default to null when absent.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppleMusicRelationship(
    val data: JsonElement? = null,
    val href: String? = null,
    val next: String? = null
)
