/*
 * Decodes one Discogs artist entry with kotlinx.serialization; only id and name must be present,
 * and any absent optional key becomes null.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscogsArtist(
    val id: Long,
    val name: String,
    @SerialName("anv") val artistNameVariation: String? = null,
    val join: String? = null,
    val role: String? = null,
    @SerialName("resource_url") val resourceUrl: String? = null
)
