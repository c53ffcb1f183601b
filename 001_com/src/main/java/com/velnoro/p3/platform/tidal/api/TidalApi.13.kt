package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: R,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val logger: Logger,
    private val sourceType: SourceType
) : SearchProvider {

    private var isInitialized = false

    companion object {
        private const val _CountryCode = "countryCode"
        private const val BASE_URL = "https://openapi.tidal.com/v2"
    }

    suspend fun fetchFavoritesLastModifiedAt(): String? = runWithAuth { accessToken ->
        try {
            val url = "$BASE_URL/userCollectionTracks/me"

            val doc = httpClient.fetchWithRetry<TidalJsonApiDocument<TidalJsonApiResource>>(url) { client ->
                client.request(url) {
                    addAuthHeader(accessToken, this)
                    parameter(_CountryCode, getBaseUrl())
                }
            }
            // A value that is not a JSON primitive yields null instead of throwing. If attributes
            // is not an object, the outer catch turns that into null.
            val rawValue = doc.data.attributes?.jsonObject?.get("lastModifiedAt")
                ?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }

            // A blank timestamp is treated the same as a missing one.
            rawValue?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // Cancellation must propagate so the coroutine actually stops, and an auth failure
            // must reach the caller rather than being logged away. Any other failure degrades to
            // null.
            if (e is CancellationException || e is UnauthorizedException) throw e
            logger.warn("TidalApi", "Could not read favorites lastModifiedAt (${e::class.simpleName}): ${e.message}")
            null
        }
    }
}
