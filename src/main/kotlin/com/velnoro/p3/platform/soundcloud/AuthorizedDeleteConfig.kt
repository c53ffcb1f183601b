package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpMethod

/** Request lambda that turns the request into a DELETE carrying the OAuth authorization header. */
internal class AuthorizedDeleteConfig(private val accessToken: String) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        // Overwrites any method set earlier; only the method and authorization differ from the
        // POST variant.
        builder.method = HttpMethod.Delete
        // Uses the "OAuth" scheme prefix, not "Bearer".
        builder.header("Authorization", "OAuth $accessToken")
    }
}
