package com.velnoro.p3.domain.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Update manifest: the newest [version], when it was published ([publishedAt]), and the
 * per-platform [updates] entries.
 *
 * JSON without [updates] still parses; the field then falls back to an empty [UpdateCatalog].
 */
@Serializable
data class SignedUpdateManifest(
    val version: String,
    @SerialName("published_at") val publishedAt: String,
    val updates: UpdateCatalog = UpdateCatalog(),
)
