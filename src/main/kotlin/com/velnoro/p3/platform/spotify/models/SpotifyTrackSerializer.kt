/*
 * Chooses the concrete model for each JSON track object; unlike albums and artists, is_local set
 * to true forces the local model.
 */
package com.velnoro.p3.platform.spotify.models

import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers.hasNonBlankId
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers.isLocalFlagged
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

// Dispatches Spotify track objects to real or local models by id and local flag.
object SpotifyTrackSerializer : JsonContentPolymorphicSerializer<SpotifyTrack>(SpotifyTrack::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SpotifyTrack> {
        // E.g. is_local true with an id present gives SpotifyLocalTrack, and so does is_local
        // false with a blank id.
        return if (!isLocalFlagged(element) && hasNonBlankId(element)) {
            SpotifyApiTrack.serializer()
        } else {
            SpotifyLocalTrack.serializer()
        }
    }
}
