package com.velnoro.p3.api.playon

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Encodes/decodes [PlayOnBody] to and from a [JsonElement], discriminated by the `kind` key.
 */
object PlayOnBodyCodec {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        // Null fields such as reportTo are left out when encoding; missing keys decode back to
        // null.
        explicitNulls = false
        // The discriminator value is each body's @SerialName, for example "transfer".
        classDiscriminator = "kind"
    }

    fun encodeBody(body: PlayOnBody): JsonElement =
        json.encodeToJsonElement(PlayOnBody.serializer(), body)

    /** Returns null when [element] is not a recognized [PlayOnBody] shape. */
    fun decodeBody(element: JsonElement): PlayOnBody? =
        runCatching { json.decodeFromJsonElement(PlayOnBody.serializer(), element) }.getOrNull()
}
