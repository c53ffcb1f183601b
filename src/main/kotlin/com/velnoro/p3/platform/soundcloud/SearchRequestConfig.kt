package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter

/** Request lambda that adds the OAuth authorization header and the track search parameters. */
internal class SearchRequestConfig(
    private val accessToken: String,
    private val query: String,
) : (HttpRequestBuilder) -> Unit {
    /**
     * Leaves the method untouched, so the request keeps the builder's default, GET in Ktor.
     */
    override fun invoke(builder: HttpRequestBuilder) {
        builder.header("Authorization", "OAuth $accessToken")
        // Caps the request at ten tracks.
        builder.parameter("limit", 10)
        builder.parameter("q", query)
    }
}
