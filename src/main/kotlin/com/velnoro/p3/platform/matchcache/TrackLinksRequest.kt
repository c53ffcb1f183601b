/*
 * Builds a GET for the links of one source track. The track and an optional platform filter go in
 * the query string, and the token is given on each call.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse

/**
 * Looks up the known links of a source track, optionally limited to the wanted platforms.
 */
internal class TrackLinksRequest(
    private val client: MatchCacheClient,
    private val sourceType: SourceType,
    private val sourceTrackId: String,
    private val wantedPlatforms: Set<SourceType>,
) : suspend (String?) -> HttpResponse {
    override suspend fun invoke(authToken: String?): HttpResponse {
        val httpClient = client.httpClient
        val requestUrl = client.tangleConfig.url + "/api/v1/track-links"
        return httpClient.get {
            // The base URL must be set first so that the url block below adds parameters to it
            // rather than being replaced by it.
            url(requestUrl)
            if (authToken != null) {
                header("Authorization", "Bearer $authToken")
            }
            url {
                parameters.append("sourceType", sourceType.name)
                parameters.append("sourceTrackId", sourceTrackId)
                if (wantedPlatforms.isNotEmpty()) {
                    // Enum names are joined by commas in the set's iteration order, so two
                    // platforms A and B give wantedPlatforms=A,B. An empty set leaves the
                    // parameter out.
                    parameters.append("wantedPlatforms", wantedPlatforms.joinToString(",") { it.name })
                }
            }
        }
    }
}
