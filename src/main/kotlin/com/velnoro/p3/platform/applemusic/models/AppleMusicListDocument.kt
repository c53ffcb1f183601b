package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Shape of a top-level Apple Music document that returns a `data` collection.
 */
@Serializable
data class AppleMusicListDocument(
    val data: List<AppleMusicResource> = emptyList(),
    val next: JsonElement? = null,
    val href: String? = null,
    val meta: JsonElement? = null,
    val included: List<AppleMusicResource>? = null,
    val results: kotlinx.serialization.json.JsonElement? = null,
    val errors: List<AppleMusicError>? = null,
    val links: AppleMusicLinks? = null,
)
