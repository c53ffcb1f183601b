package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * Enrichment data for a track; every field is optional.
 *
 * - [tangleId] — the Tangle id of the track.
 * - [bpm] — tempo in beats-per-minute.
 * - [key] — musical key string.
 */
@Serializable
data class TrackEnrichmentResult(
    val tangleId: String? = null,
    val bpm: Float? = null,
    val key: String? = null,
)
