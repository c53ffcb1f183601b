package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pagination metadata from Tidal JSON:API responses.
 */
@Serializable
internal data class TidalJsonApiMeta(
    @SerialName("cursor")
    val cursor: String? = null
)
