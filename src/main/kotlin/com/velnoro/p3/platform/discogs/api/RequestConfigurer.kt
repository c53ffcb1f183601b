package com.velnoro.p3.platform.discogs.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/**
 * Configures an outgoing request's method, headers and query parameters.
 *
 * @property method HTTP method to use.
 * @property authorization Value of the Authorization header.
 * @property params The query params.
 */
class RequestConfigurer(
    private val method: HttpMethod,
    private val authorization: String,
    private val params: Map<String, String>,
) : (HttpRequestBuilder) -> Unit {

    /** Sets the method, the Authorization and User-Agent headers and the query params. */
    override fun invoke(httpRequestBuilder: HttpRequestBuilder) {
        httpRequestBuilder.method = method
        httpRequestBuilder.header("Authorization", authorization)
        // Ktor's header() appends, so a User-Agent already on the builder would be sent twice.
        httpRequestBuilder.header("User-Agent", "p3-kmp/1.0 +https://github.com/")
        // parameter() appends. Keys are unique here because params is a map.
        params.forEach { (key, value) -> httpRequestBuilder.parameter(key, value) }
    }
}
