/*
 * Holds one playlist's summary as decoded by kotlinx.serialization, with missing optional fields
 * left null.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicPlaylistSummary(
    @Serializable(with = SubsonicIdSerializer::class)
    val id: String,
    val name: String? = null,
    val songCount: Int? = null,
    val changed: String? = null,
    val owner: String? = null
)
