package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/** Checks on Spotify ids and payloads. */
object SpotifyIdentifiers {
    // Identifier checks that classify Spotify payloads as real API objects or local files.
    private val idPattern = Regex("[0-9A-Za-z]{22}")

    /**
     * matches needs the whole string to be exactly 22 ASCII letters or digits.
     */
    fun isSpotifyId(value: String): Boolean = idPattern.matches(value)

    fun isLocalUri(value: String): Boolean = value.startsWith("spotify:local:")

    fun hasNonBlankId(element: JsonElement): Boolean {
        // A missing or non-primitive id returns false. jsonObject throws if the element is not an
        // object.
        val id = element.jsonObject["id"] as? JsonPrimitive ?: return false
        return id.isString && id.content.isNotBlank()
    }

    fun isLocalFlagged(element: JsonElement): Boolean {
        val isLocal = element.jsonObject["is_local"] as? JsonPrimitive ?: return false
        return isLocal.booleanOrNull == true
    }
}
