package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.PlatformSettings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiListDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import io.ktor.client.request.parameter
import kotlinx.serialization.json.Json

private const val TIDAL_MAX_IDS_PER_REQUEST = 20

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: PlatformSettings,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val logger: Logger2,
    private val sourceType: SourceType,
) : SearchProvider {
    private var ready = false

    private fun ensureReady() {
        if (!ready) error("TidalApi.initialize(E) must be called before $sourceType operations")
    }

    private suspend fun <T> runRequest(allowWhenNoCredentials: Boolean = false, body: suspend () -> T): T {
        // Readiness is checked before the rate limit is taken, and each chunk waits for the
        // limiter on its own.
        ensureReady()
        val context = platformContext
        context.requirePlatformReady()
        return context.withRateLimit(
            timeoutMs = settings.rateLimitTimeoutMillis,
        ) {
            body()
        }
    }

    // Looks the playlists up in batches and returns them in the order of the requested ids.
    private suspend fun fetchPlaylistsByIds(token: String, ids: List<String>): List<TidalPlaylist> {
        // Returns before any request, so an empty list succeeds even when initialize was never
        // called.
        if (ids.isEmpty()) return emptyList()
        val collected = mutableMapOf<String, TidalPlaylist>()
        // Each chunk is one request of at most TIDAL_MAX_IDS_PER_REQUEST ids; 45 ids give requests
        // of 20, 20 and 5.
        for (chunk in ids.chunked(TIDAL_MAX_IDS_PER_REQUEST)) {
            val response = runRequest(false) {
                httpClient.fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiResource>>(
                    "https://openapi.tidal.com/v2/playlists",
                ) {
                    configureRequest(token, this)
                    parameter("countryCode", countryCode())
                    // Each id is sent as its own repeated filter[id] parameter.
                    chunk.forEach { playlistId ->
                        parameter("filter[id]", playlistId)
                    }
                }
            }
            val resourceIndex = indexResources(response.data, response.included)
            response.data.forEach { resource ->
                val resolved = resolveResource(resource, resourceIndex) ?: return@forEach
                parsePlaylist(resolved)?.let { playlist ->
                    collected[playlist.id] = playlist
                }
            }
        }
        // Ids whose resources did not resolve or parse are dropped, so the result can be shorter
        // than ids; a duplicated id yields the same playlist twice.
        return ids.mapNotNull { collected[it] }
    }

    private companion object
}
