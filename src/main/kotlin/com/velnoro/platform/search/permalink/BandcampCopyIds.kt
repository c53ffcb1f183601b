package com.velnoro.platform.search.permalink

/**
 * The Bandcamp ids resolved for a link: the numeric `trackId` and, when known, the `albumId`.
 */
data class BandcampCopyIds(val trackId: Long, val albumId: Long?)
