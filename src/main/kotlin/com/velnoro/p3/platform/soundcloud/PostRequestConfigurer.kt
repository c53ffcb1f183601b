/*
 * Configures an authenticated POST with a JSON body on a Ktor request builder by setting the
 * method, OAuth header, content type and body.
 */
package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

class PostRequestConfigurer(
    private val token: String,
    private val body: JsonObject
) : (HttpRequestBuilder) -> Unit {
    fun configure(builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Post
        builder.header(HttpHeaders.Authorization, "OAuth $token")
        builder.header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        // The JsonObject is sent as its JSON text, which matches the content type set above.
        builder.setBody(body.toString())
    }

    override operator fun invoke(builder: HttpRequestBuilder) = configure(builder)
}
