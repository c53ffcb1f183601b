/*
 * Keeps next and self as raw JsonElement so any JSON shape decodes, with absent keys left null.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppleMusicLinks(
    val next: JsonElement? = null,
    val self: JsonElement? = null,
)
