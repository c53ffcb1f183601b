package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

/** Spotify's `external_urls` object: the open.spotify.com link. */
@Serializable
data class ExternalUrls(
    val spotify: String? = null,
)
