package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept payloads that omit the optional fields.
 */
@Serializable
/**
 * Result for a single observation, identified by its client-side id.
 */
data class ObservationItemResult(
    val clientObservationId: String,
    val acceptance: ObservationAcceptance,
    val processing: ObservationProcessingState? = null,
    val serverObservationId: String? = null,
    val errorCode: String? = null,
)
