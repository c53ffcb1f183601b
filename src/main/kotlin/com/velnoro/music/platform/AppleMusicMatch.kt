package com.velnoro.music.platform

import kotlinx.serialization.Serializable

/** An Apple Music track found by a search, a lookup or a catalog read. */
@Serializable
data class AppleMusicMatch(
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
    val isrc: String? = null,
) {
    /** The largest artwork given, asked for at 600 px. */
    val bestArtworkUrl: String?
        get() = (artworkUrl100 ?: artworkUrl60 ?: artworkUrl30)
            ?.takeIf { it.isNotBlank() }
            ?.let { MusicMatchMapper.resizeArtworkUrl(it) }
}
