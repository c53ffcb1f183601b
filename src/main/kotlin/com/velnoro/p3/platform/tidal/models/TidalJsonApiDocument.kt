/*
 * Serializable envelope pairing a typed data payload with optional included resources and links,
 * both null when absent.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class TidalJsonApiDocument<T>(
    val data: T,
    val included: List<TidalJsonApiResource>? = null,
    val links: TidalJsonApiLinks? = null,
)
