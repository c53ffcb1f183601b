package com.velnoro.p3.platform.tidal.api

import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiListDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalTrack
import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import io.ktor.client.request.parameter
import kotlinx.serialization.json.Json

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: R,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val logger: Logger2,
    private val sourceType: SourceType
) : SearchProvider {

    // ==================== Track Fetching ====================

    /**
     * Fetch multiple tracks by IDs.
     * Uses JSON:API filter syntax: ?filter[id]=id1&filter[id]=id2
     */
    private suspend fun fetchTracks(
        token: String,
        trackIds: List<String>
    ): List<TidalTrack> {
        // An empty ID list returns early and makes no request.
        if (trackIds.isEmpty()) return emptyList()

        val allTracks = mutableListOf<TidalTrack>()

        // Batch into chunks of 20
        val chunks = trackIds.chunked(20)

        // One request per chunk. For example, 45 IDs give three requests of 20, 20 and 5.
        for (chunk in chunks) {
            val url = "https://openapi.tidal.com/v2/tracks"

            val response: TidalJsonApiListDocument<TidalJsonApiResource> =
                executeApiCall(false) {
                    httpClient.fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiResource>>(url) {
                        applyAuth(token, this)
                        parameter("countryCode", countryCode)
                        // Related resources are asked for here so that the same response carries
                        // what the index below resolves against.
                        parameter("include", "artists,albums,albums.coverArt,usageRules")
                        // filter[id] is repeated once per track ID
                        for (id in chunk) {
                            parameter("filter[id]", id)
                        }
                    }
                }

            // Resolve and parse tracks
            val index = indexResources(response.data, response.included)
            // Resources that fail to resolve or parse are dropped, so the result can hold fewer
            // tracks than the IDs requested. Order follows each response's data, chunk by chunk.
            val tracks = response.data
                .mapNotNull { resource -> resolveResource(resource, index)?.let { parseTrack(it, index) } }

            allTracks.addAll(tracks)
        }

        return allTracks
    }

}
