package com.velnoro.p3.domain.publicview.curation

import kotlinx.serialization.Serializable

/**
 * Lean platform identity for a track: the platform, the id at that source,
 * and optional links.
 */
@Serializable
data class CuratedAvailability(
    val platform: String,
    val idAtSource: String,
    val url: String? = null,           // platform landing page
    val streamingUrl: String? = null,  // direct play link, when known
)
