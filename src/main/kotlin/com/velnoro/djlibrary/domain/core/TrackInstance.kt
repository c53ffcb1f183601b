package com.velnoro.djlibrary.domain.core

/**
 * Represents a single track instance: a primary source with its companion sources
 * and an optional album.
 */
data class TrackInstance(
    val primary: TrackSource,
    val companions: List<TrackSource>,
    val albumId: Long? = null
) {
    /**
     * Primary comes first, then companions in order; rebuilt on each access.
     */
    val allTracks: List<TrackSource>
        get() = listOf(primary) + companions
}
