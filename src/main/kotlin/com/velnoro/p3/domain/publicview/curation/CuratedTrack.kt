package com.velnoro.p3.domain.publicview.curation

import kotlinx.serialization.Serializable

// Represents a track entity for public display, together with its
// platform availability links.

@Serializable
data class CuratedTrack(
    val id: String,
    val title: String,
    val artists: List<String>,
    val album: String? = null,
    val label: String? = null,
    val durationSec: Int? = null,
    val releaseDate: String? = null,
    val isrc: String? = null,
    val artworkUrl: String? = null,
    val availability: List<CuratedAvailability>
)
