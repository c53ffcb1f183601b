/*
 * Chooses the concrete model for each JSON artist object: a non-blank string id yields an API
 * artist, otherwise a local one.
 */
package com.velnoro.p3.platform.spotify.models

import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers.hasNonBlankId
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

// Dispatches Spotify artist objects to real or local models by identifier presence.
object SpotifyArtistSerializer : JsonContentPolymorphicSerializer<SpotifyArtist>(SpotifyArtist::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SpotifyArtist> {
        // hasNonBlankId reads the element as a JSON object, so a non-object element throws rather
        // than choosing a model.
        return if (hasNonBlankId(element)) {
            SpotifyApiArtist.serializer()
        } else {
            SpotifyLocalArtist.serializer()
        }
    }
}
