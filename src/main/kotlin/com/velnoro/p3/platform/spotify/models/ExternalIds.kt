package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

/** Spotify's `external_ids` object of a track. */
@Serializable
data class ExternalIds(
    val isrc: String? = null,
)
