package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.CoreConfig
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.IncompleteReadException
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiId
import com.velnoro.p3.platform.tidal.models.TidalJsonApiListDocument
import kotlinx.serialization.json.Json

internal class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val config: CoreConfig,
    private val json: Json,
    private val rateLimiter: RateLimiter,
    private val logger: Logger,
    private val sourceType: SourceType,
) : SearchProvider {

    private var initialized = false

    private suspend fun fetchAllPages(
        initialUrl: String,
        countryCode: String,
        token: String,
    ): List<RelationshipEntry> {
        val entries = mutableListOf<RelationshipEntry>()
        val seenPageKeys = mutableSetOf<String>()
        var nextUrl: String? = initialUrl

        while (nextUrl != null) {
            // The page key is also the URL that gets requested.
            val pageKey = extractPageKey(nextUrl)
            // A page key seen before means the server is cycling through pages. This throws rather
            // than returning a partial list.
            if (!seenPageKeys.add(pageKey)) {
                throw IncompleteReadException("Tidal repeated the next page URL while paging $initialUrl")
            }
            // The key is added before this check, so at most 400 pages are requested. The 401st
            // distinct key fails before any request is made.
            if (seenPageKeys.size > MAX_PAGES) {
                error("Exceeded $MAX_PAGES pages paging $initialUrl")
            }
            val page =
                runRequest(seenPageKeys.size == 1) {
                    httpClient
                        .fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiId>>(pageKey) {
                            addAuthHeader(countryCode, this)
                            addHeaders(this, pageKey, token)
                        }
                }

            // Each page indexes only its own included resources. A ref whose "type:id" is absent
            // gets a null resource.
            val resourceMap = indexResources(emptyList(), page.included)
            for (ref in page.data) {
                entries.add(
                    RelationshipEntry(
                        ref = ref,
                        resource = resourceMap["${ref.type}:${ref.id}"],
                        resourceMap = resourceMap,
                    ),
                )
            }
            // A missing next link ends the loop.
            nextUrl = page.links?.next
        }

        return entries
    }

    private companion object {
        private const val MAX_PAGES = 400
    }
}
