/*
 * Chooses the concrete model for each JSON album object, so one SpotifyAlbum field can hold both
 * API albums and local-file albums.
 */
package com.velnoro.p3.platform.spotify.models

import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers.hasNonBlankId
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

// Dispatches Spotify album objects to real or local models by identifier presence.
object SpotifyAlbumSerializer : JsonContentPolymorphicSerializer<SpotifyAlbum>(SpotifyAlbum::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SpotifyAlbum> {
        // A missing, null, numeric or blank id, such as "  ", selects the local model.
        return if (hasNonBlankId(element)) {
            SpotifyApiAlbum.serializer()
        } else {
            SpotifyLocalAlbum.serializer()
        }
    }
}
