/*
 * Serializable response body returning a list of ArtworkUploadPlan entries for the requested
 * items.
 */
package com.velnoro.p3.api.artwork

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkUploadPlanResponse(
    val plans: List<ArtworkUploadPlan>,
)
