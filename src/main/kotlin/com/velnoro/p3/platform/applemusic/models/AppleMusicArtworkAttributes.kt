package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/** Artwork of an Apple Music resource; [url] is a template holding {w} and {h}. */
@Serializable
data class AppleMusicArtworkAttributes(
    val url: String? = null,
)
