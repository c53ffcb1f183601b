package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpMethod

/** Request lambda that turns the request into a POST carrying the OAuth authorization header. */
internal class AuthorizedPostConfig(private val accessToken: String) : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        // Overwrites any method set earlier, so this must run after anything else that sets the
        // method.
        builder.method = HttpMethod.Post
        // Uses the "OAuth" scheme prefix, not "Bearer".
        builder.header("Authorization", "OAuth $accessToken")
    }
}
