/*
 * Holds one liked SoundCloud item decoded with kotlinx.serialization, where every field except id
 * is nullable and defaults to null, so JSON without those keys still decodes. The property names
 * match snake_case JSON keys as they are. The track getter builds a new SoundcloudTrack on every
 * access, copying seven fields and dropping the counts, stream, description and tag data.
 */
package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

/**
 * Represents a SoundCloud like object
 */
@Serializable
data class SoundcloudLike(
    val id: Long,
    val kind: String? = null,
    val created_at: String? = null,
    val title: String? = null,
    val user: SoundcloudUser? = null,
    val artwork_url: String? = null,
    val duration: Int? = null,
    val permalink_url: String? = null,
    val stream_url: String? = null,
    val urn: String? = null,
    val description: String? = null,
    val genre: String? = null,
    val tag_list: String? = null,
    val license: String? = null,
    val uri: String? = null,
    val waveform_url: String? = null,
    val playback_count: Int? = null,
    val favoritings_count: Int? = null,
    val reposts_count: Int? = null,
    val download_count: Int? = null
) {
    /**
     * Empty companion object, so there is a SoundcloudLike.Companion that extension functions can
     * target; it declares no members itself.
     */
    companion object
    /**
     * This like object as a SoundcloudTrack
     */
    val track: SoundcloudTrack
        get() = SoundcloudTrack(
            id = id,
            title = title,
            user = user,
            artwork_url = artwork_url,
            duration = duration,
            permalink_url = permalink_url,
            created_at = created_at
        )
}
