/*
 * Serializable request body carrying the artwork items to plan uploads for, as a list.
 */
package com.velnoro.p3.api.artwork

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkUploadPlanRequest(
    val items: List<ArtworkUploadPlanItem>,
)
