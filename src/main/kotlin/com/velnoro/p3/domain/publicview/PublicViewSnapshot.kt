package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * The published public-view snapshot. Pure data; no Android dependencies.
 */
@Serializable
data class PublicViewSnapshot(
    val schemaVersion: Int = 1,
    val version: String,
    val builtAt: String,
    val view: SnapshotView,
    val playlist: SnapshotPlaylist,
    val tracks: List<SnapshotTrack>,
    // Optional sections; null when absent.
    val lineup: SnapshotLineup? = null,
    val surface: SnapshotSurface? = null,
    val layout: SnapshotLayout? = null,
)
