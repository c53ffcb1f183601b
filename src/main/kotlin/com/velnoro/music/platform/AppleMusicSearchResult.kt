package com.velnoro.music.platform

import kotlinx.serialization.Serializable

/** One entry of an iTunes Search or Lookup answer; every key may be absent. */
@Serializable
data class AppleMusicSearchResult(
    val wrapperType: String? = null,
    val kind: String? = null,
    val trackId: Long? = null,
    val collectionId: Long? = null,
    val artistName: String? = null,
    val collectionName: String? = null,
    val trackName: String? = null,
    val trackViewUrl: String? = null,
    val previewUrl: String? = null,
    val artworkUrl30: String? = null,
    val artworkUrl60: String? = null,
    val artworkUrl100: String? = null,
    val trackTimeMillis: Long? = null,
    val releaseDate: String? = null,
    val country: String? = null,
    val currency: String? = null,
    val primaryGenreName: String? = null,
)
