/*
 * Serializable artwork attributes; a missing files entry decodes as an empty list and a missing
 * mediaType as null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalArtworkAttributes(
    val files: List<ArtworkFile> = emptyList(),
    val mediaType: String? = null
) {
    companion object
}
