/*
 * Generic serializable envelope pairing typed data with raw JSON results and meta; every field
 * defaults to null, so absent keys decode without error.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AppleMusicDocument<T>(
    val data: T? = null,
    val results: JsonElement? = null,
    val next: String? = null,
    val href: String? = null,
    val meta: JsonElement? = null,
    val errors: List<AppleMusicError>? = null,
)
