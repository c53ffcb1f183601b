/*
 * Holds an album decoded from JSON by kotlinx.serialization.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id is required; a missing title, release_date or cover decodes as null.
 */
@Serializable
data class FunkwhaleAlbum(
    val id: Long,
    val title: String? = null,
    @SerialName("release_date")
    val releaseDate: String? = null,
    /** Kept as raw JSON. */
    val cover: JsonElement? = null,
)
