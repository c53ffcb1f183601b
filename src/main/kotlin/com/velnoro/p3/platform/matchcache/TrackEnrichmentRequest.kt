/*
 * Posts a track enrichment submission to a fixed endpoint under the client's base URL. Unlike the
 * payload requests it is not signed, and the token is given on each call.
 */
package com.velnoro.p3.platform.matchcache

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Posts a track enrichment submission as JSON, authorized with the given bearer token when present.
 */
internal class TrackEnrichmentRequest(
    private val client: MatchCacheClient,
    private val submission: TrackEnrichmentSubmission?,
) : suspend (String?) -> HttpResponse {
    override suspend fun invoke(authToken: String?): HttpResponse {
        val httpClient = client.httpClient
        val requestUrl = client.tangleConfig.url + "/api/v1/track-enrichment"
        return httpClient.post {
            method = HttpMethod.Post
            url(requestUrl)
            contentType(ContentType.Application.Json)
            if (authToken != null) {
                header("Authorization", "Bearer $authToken")
            }
            // This is a typed object rather than text, so Ktor must serialize it through the
            // client's content negotiation setup, which uses the JSON content type set above.
            setBody(submission)
        }
    }
}
