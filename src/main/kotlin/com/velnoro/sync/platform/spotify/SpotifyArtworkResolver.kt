/*
 * Looks up track artwork by sending the track's open.spotify.com URL to the public oEmbed endpoint
 * and maps the outcome to OEmbedResult. Blank or local URIs miss without a request. A 2xx response
 * yields Found only for a non-blank thumbnail_url. A 404 is a permanent miss, and any other status
 * or thrown error is transient.
 */
package com.velnoro.sync.platform.spotify

import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves artwork through Spotify's public oEmbed endpoint (no auth, no app registration).
 */
class SpotifyArtworkResolver(private val httpClient: HttpClient) : ArtworkResolver {

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun resolveArtwork(uri: String): OEmbedResult {
        val trimmed = uri.trim()
        // Trimming first means a whitespace-only input also counts as blank.
        if (trimmed.isEmpty() || SpotifyIdentifiers.isLocalUri(trimmed)) return OEmbedResult.PermanentMiss

        return try {
            val response = httpClient.get(OEMBED_ENDPOINT) {
                // A timeout surfaces as a thrown error, which the catch below turns into
                // TransientFailure.
                timeout {
                    requestTimeoutMillis = 8_000
                    connectTimeoutMillis = 5_000
                    socketTimeoutMillis = 8_000
                }
                parameter("url", "https://open.spotify.com/track/$trimmed")
            }
            when (response.status.value) {
                in 200..299 -> {
                    val body = json.parseToJsonElement(response.bodyAsText()).jsonObject
                    // A missing, JSON-null or whitespace-only value gives PermanentMiss, while a
                    // non-primitive value throws and becomes TransientFailure.
                    val thumbnailUrl = body["thumbnail_url"]?.jsonPrimitive?.contentOrNull?.trim()
                    if (thumbnailUrl.isNullOrEmpty()) {
                        OEmbedResult.PermanentMiss
                    } else {
                        OEmbedResult.Found(thumbnailUrl)
                    }
                }

                404 -> OEmbedResult.PermanentMiss

                else -> {
                    // Other statuses, such as 429 or 500, are logged and treated as transient.
                    Logger2.instance.warn(TAG) { "Spotify oEmbed failed (${response.status.value}) for $trimmed" }
                    OEmbedResult.TransientFailure
                }
            }
        } catch (e: CancellationException) {
            // This must come first, or the Throwable catch would swallow coroutine cancellation.
            throw e
        } catch (e: Throwable) {
            // Any other thrown error, including timeouts and JSON parse failures, counts as transient.
            Logger2.instance.warn(TAG) { "Spotify oEmbed error for $trimmed: ${e.message}" }
            OEmbedResult.TransientFailure
        }
    }

    private companion object {
        private const val TAG = "SpotifyCatalogArtwork"
        private const val OEMBED_ENDPOINT = "https://open.spotify.com/oembed"
    }
}
