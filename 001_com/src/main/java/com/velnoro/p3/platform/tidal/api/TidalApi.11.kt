package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NetworkException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.PlatformContext
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: R,
    private val json: Json,
    private val platformContext: PlatformContext,
    private val logger: Logger2,
    private val sourceType: SourceType
) : SearchProvider {
    private companion object {
        private const val TAG = "TidalApi"
    }

    private var ready = false

    /**
     * Create a new empty playlist.
     *
     * Tidal v2 playlists live at POST /playlists with a JSON:API body.
     */
    suspend fun createPlaylist(
        title: String,
        description: String?
    ): TidalPlaylist {
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/playlists"

            val body = buildJsonObject {
                put("data", buildJsonObject {
                    put("type", "playlists")
                    put("attributes", buildJsonObject {
                        put("name", title)
                        // A null description leaves the key out of the attributes entirely, rather
                        // than sending it as JSON null.
                        if (description != null) {
                            put("description", description)
                        }
                    })
                })
            }

            try {
                val response = httpClient.fetchWithRetry<TidalJsonApiDocument<TidalJsonApiResource>>(url) {
                    method = HttpMethod.Post
                    addAuthHeader(accessToken, this)
                    setBody(json.encodeToString(body))
                }

                // The reply's primary resource may only reference its data, so it is resolved
                // against the included resources; if that finds nothing, the top-level data object
                // is used as-is.
                val playlist =
                    buildCollectionResources(listOf(response.data), response.included)
                        .let { resourceMap ->
                            val playlistResource = resolveReference(response.data, resourceMap)
                                ?: response.data

                            // This exception is thrown inside the try, so it also passes through
                            // the catch below.
                            playlistResource.toPlaylist()
                                ?: throw NetworkException("Missing playlist attributes")
                        }

                playlist
            } catch (e: Exception) {
                // Runs before logging, so anything it rethrows skips both the log line and the
                // generic wrapping.
                rethrowFailure(e)
                logger.error(TAG, "Error creating playlist: ${e.message}", e)
                // The original exception is kept as the cause.
                throw Exception("Failed to create playlist: ${e.message}", e)
            }
        }
    }
}
