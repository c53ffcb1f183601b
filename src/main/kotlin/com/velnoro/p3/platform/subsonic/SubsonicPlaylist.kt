/*
 * Serializable playlist model whose id and readonly values are read through SubsonicIdSerializer,
 * with isReadOnly turning the readonly text into a flag.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicPlaylist(
    @Serializable(with = SubsonicIdSerializer::class)
    val id: String,
    val name: String? = null,
    val owner: String? = null,
    val changed: String? = null,
    @Serializable(with = SubsonicIdSerializer::class)
    val readonly: String? = null,
    val entry: List<SubsonicSong> = emptyList(),
) {
    /**
     * Only the text "true", in any letter case, gives true; null or any other value gives false.
     */
    val isReadOnly: Boolean
        get() = readonly.equals("true", ignoreCase = true)
}
