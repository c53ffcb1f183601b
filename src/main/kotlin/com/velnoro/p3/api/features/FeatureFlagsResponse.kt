/*
 * Serializable response mapping each feature flag name to on or off, plus its source.
 */
package com.velnoro.p3.api.features

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlagsResponse(
    val flags: Map<String, Boolean>,
    val source: String,
)
