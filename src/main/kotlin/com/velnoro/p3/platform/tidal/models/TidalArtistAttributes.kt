/*
 * Carries an optional artist name read from the serialized key "name", left null when that key is
 * absent.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TidalArtistAttributes(
    @SerialName("name")
    val name: String? = null
) {
    companion object
}
