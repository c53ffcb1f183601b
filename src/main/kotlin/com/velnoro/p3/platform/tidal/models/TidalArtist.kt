/*
 * Serializable artist record; decoding fails unless both id and name are present.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalArtist(
    val id: String,
    val name: String
) {
    companion object
}
