package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders

/**
 * Request configurer for SoundCloud paged reads: sets the OAuth
 * `Authorization` header, the page size (`limit` of 200) and
 * `linked_partitioning`.
 */
class PagedRequestConfigurer(
    private val token: String,
) : (HttpRequestBuilder) -> Unit {
    fun HttpRequestBuilder.configurePaged() {
        // The token uses the OAuth scheme, matching DeleteRequestConfigurer.
        header(HttpHeaders.Authorization, "OAuth $token")
        // Every page asks for 200 items, and callers cannot change it.
        parameter("limit", 200)
        parameter("linked_partitioning", "true")
    }

    override fun invoke(builder: HttpRequestBuilder) {
        builder.configurePaged()
    }
}
