package com.velnoro.platform.search.permalink

/**
 * Identity of a Bandcamp track page, with the Bandcamp ids it carries: [trackId], [artId], [bandId]
 * and [albumId].
 */
data class BandcampTrackPageIdentity(
    val title: String,
    val artist: String,
    val album: String? = null,
    val albumCoverUrl: String? = null,
    val durationSeconds: Long? = null,
    val isrc: String? = null,
    val trackId: Long? = null,
    val artId: Long? = null,
    val bandId: Long? = null,
    val albumId: Long? = null,
)
