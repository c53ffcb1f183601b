/*
 * Serializable playlist summary holding a name, a track count and a durationSec value.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotPlaylist(
    val name: String,
    val trackCount: Int,
    val durationSec: Long,
)
