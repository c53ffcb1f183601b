package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.CoreSettings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalPlaylistItem
import com.velnoro.p3.platform.tidal.models.TidalSkippedItem
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Client for the TIDAL API.
 */
class TidalApi(
    private val settings: CoreSettings,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val logger: Logger2,
    private val sourceType: SourceType,
) : SearchProvider {

    suspend fun loadInChunks(playlistId: String, items: List<String>): List<TidalSkippedItem> {
        val allSkipped = mutableListOf<TidalSkippedItem>()
        items.chunked(PAGE_SIZE).forEach { chunk ->
            allSkipped.addAll(requestChunk(playlistId = playlistId, items = chunk))
        }
        return allSkipped
    }

    private suspend fun requestChunk(
        playlistId: String,
        items: List<String>,
    ): List<TidalSkippedItem> {
        return runWithAuth { tokenData ->
            parseSkippedItems(requestPlaylistItemsAdd(playlistId = playlistId, items = items))
        }
    }

    // Reads the "meta.skipped" entries of a response body; a missing "reason" becomes "UNKNOWN".
    fun parseSkippedItems(body: String): List<TidalSkippedItem> {
        if (body.isBlank()) {
            return emptyList()
        }

        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            val skipped = root["meta"]?.jsonObject?.get("skipped") as? JsonArray
                ?: return emptyList()

            skipped.mapNotNull { element ->
                val skippedObject = element as? JsonObject ?: return@mapNotNull null
                val id = (skippedObject["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val reason = (skippedObject["reason"] as? JsonPrimitive)?.content ?: "UNKNOWN"
                TidalSkippedItem(id = id, reason = reason)
            }
        }.getOrElse { emptyList() }
    }
    suspend fun removeTracks(items: List<String>) {
        runWithAuth { tokenData -> requestFavoriteMutation(items = items, httpMethod = HttpMethod.Post) }
    }
    suspend fun addTracks(items: List<String>) {
        runWithAuth { tokenData -> requestFavoriteMutation(items = items, httpMethod = HttpMethod.Delete) }
    }
    suspend fun insertTracks(playlistId: String, items: List<TidalPlaylistItem>) {
        runWithAuth { tokenData -> requestPlaylistInsert(playlistId = playlistId, items = items, httpMethod = HttpMethod.Post) }
    }

    suspend fun clearPlaylist(playlistId: String) {
        runWithAuth { tokenData -> requestPlaylistDelete(playlistId = playlistId) }
    }

    private companion object {
        const val PAGE_SIZE: Int = 50
    }
}
