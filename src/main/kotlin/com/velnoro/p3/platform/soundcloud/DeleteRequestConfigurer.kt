package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

/**
 * Request configurer for SoundCloud DELETE calls: forces [HttpMethod.Delete]
 * and the OAuth `Authorization` header.
 */
internal class DeleteRequestConfigurer(
    private val token: String,
) : (HttpRequestBuilder) -> Unit {
    fun HttpRequestBuilder.configureDelete() {
        // Without this the request stays a GET, Ktor's default.
        method = HttpMethod.Delete
        header(HttpHeaders.Authorization, "OAuth $token")
    }

    /**
     * Lets an instance be passed straight to prepareRequest as its configuration block.
     */
    override fun invoke(builder: HttpRequestBuilder) {
        builder.configureDelete()
    }
}
