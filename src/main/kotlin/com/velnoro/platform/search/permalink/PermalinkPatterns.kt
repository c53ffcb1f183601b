/*
 * Recognises deezer.com track links, builds API and web track URLs from a numeric id, and reads a
 * track JSON payload into a DeezerTrack. parseTrack returns null rather than throwing when the
 * JSON is malformed or required fields are missing.
 */
package com.velnoro.platform.search.permalink

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure helpers for composing Deezer resource URLs and parsing track payloads.
 */
internal object PermalinkPatterns {

    private val json = Json { configureJson(this) }

    /** Track ids consist of digits only. */
    private val trackIdPattern = Regex("^\\d+$")

    /**
     * The id is inserted as given with no check; ids from extractTrackId are digits only.
     */
    fun apiTrackUrl(trackId: String): String = "https://api.deezer.com/track/$trackId"

    fun webTrackUrl(trackId: String): String = "https://www.deezer.com/track/$trackId"

    fun extractTrackId(url: String): String? {
        val parsed = ParsedUrl.parse(url.trim()) ?: return null
        if (parsed.host.lowercase().removePrefix("www.") != "deezer.com") return null

        val segments = parsed.pathSegments
        val trackIndex = segments.indexOfFirst { it.equals("track", ignoreCase = true) }
        // indexOfFirst gives -1 when no segment is 'track', so this also rejects such links. Index
        // 1 allows one leading segment, as in segments [en, track, 3135556], which yields
        // '3135556'.
        if (trackIndex !in 0..1) return null
        return segments.getOrNull(trackIndex + 1)?.takeIf { it.matches(trackIdPattern) }
    }

    fun parseTrack(jsonBody: String): DeezerTrack? {
        val root = runCatching { json.parseToJsonElement(jsonBody).jsonObject }.getOrNull() ?: return null
        if (root["error"] != null) return null

        val title = root.getStringField("title") ?: return null
        // Artist names come from contributors[].name. They fall back to the single artist.name
        // when contributors is absent, not an array, or yields no names. With neither, the track
        // is rejected.
        val artistNames = root["contributors"]
            ?.let { runCatching { it.jsonArray }.getOrNull() }
            ?.mapNotNull { element ->
                (element as? JsonObject)?.getStringField("name")
            }
            ?.takeIf { it.isNotEmpty() }
            ?: root["artist"]
                ?.let { it as? JsonObject }
                ?.getStringField("name")
                ?.let { listOf(it) }
            ?: return null

        val album = root["album"] as? JsonObject
        return DeezerTrack(
            title = title,
            artists = artistNames.distinct(),
            album = album?.getStringField("title"),
            artworkUrl = album?.getStringField("cover_xl") ?: album?.getStringField("cover_big"),
            isrc = root.getStringField("isrc"),
        )
    }

    /**
     * A non-primitive value makes jsonPrimitive throw, and runCatching turns that into null, as
     * happens for JSON null and blank text.
     */
    private fun JsonObject.getStringField(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
