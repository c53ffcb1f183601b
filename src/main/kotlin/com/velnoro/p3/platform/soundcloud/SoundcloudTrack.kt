/*
 * Models a track decoded by kotlinx.serialization; only id is required, and every other field
 * defaults to null.
 */
package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

@Serializable
data class SoundcloudTrack(
    val id: Long,
    val title: String? = null,
    val user: SoundcloudUser? = null,
    val artwork_url: String? = null,
    val duration: Int? = null,
    val permalink_url: String? = null,
    val created_at: String? = null,
) {
    /**
     * Rewrites "-large.jpg" to "-t500x500.jpg"; other URLs pass through unchanged, and null stays
     * null.
     */
    val bestArtworkUrl: String?
        get() = artwork_url?.replace("-large.jpg", "-t500x500.jpg")
}
