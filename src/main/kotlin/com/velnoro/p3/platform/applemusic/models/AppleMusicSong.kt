package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Model representing an Apple Music song/track.
 */
@Serializable
data class AppleMusicSong(
    // === Song ID ===
    val id: String,

    // === Catalog Song ID ===
    val catalogId: String,

    // === Library Song ID, if any ===
    val libraryId: String? = null,

    // === Metadata ===
    val title: String,
    val artistName: String? = null,
    val albumName: String? = null,
    val albumId: String? = null,
    val durationMillis: Long? = null,
    val isrc: String? = null,

    // === Apple Music specific ===
    val url: String? = null,
    val artworkUrl: String? = null,
    val releaseDate: String? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val genreNames: List<String> = emptyList(),
    val composerName: String? = null,
    val previewUrl: String? = null,

    // === Album data attached to the song ===
    @Transient // Not serialized
    val includedAlbum: AppleMusicAlbum? = null,
) {
    /**
     * The empty companion lets extension functions declared on AppleMusicSong.Companion be called
     * as AppleMusicSong.name(...). Removing it breaks any such extension, and the serialization
     * plugin generates its serializer() on this same object.
     */
    companion object
}
