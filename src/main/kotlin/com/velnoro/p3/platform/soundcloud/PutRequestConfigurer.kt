/*
 * Configures an authenticated PUT with a JSON body: invoking the instance on a Ktor request
 * builder runs configure, which sets the method, OAuth header, content type and body.
 */
package com.velnoro.p3.platform.soundcloud

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

class PutRequestConfigurer(
    private val token: String,
    private val body: JsonObject
) : (HttpRequestBuilder) -> Unit {
    fun configure(builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Put
        // The token follows the OAuth scheme word, so token abc gives the header value OAuth abc.
        builder.header(HttpHeaders.Authorization, "OAuth $token")
        builder.header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        builder.setBody(body.toString())
    }

    override operator fun invoke(builder: HttpRequestBuilder) = configure(builder)
}
