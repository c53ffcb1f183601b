/*
 * Builds an authorized, signed JSON POST to client.tangleConfig.url plus a fixed path, sends it
 * with client.httpClient and returns the HttpResponse. The path, the signed bytes and the optional
 * body are fixed at construction, and each invokeTyped call builds a new request.
 */
package com.velnoro.p3.platform.matchcache

import io.ktor.utils.io.InternalAPI
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@OptIn(InternalAPI::class)
internal class PostRequestLambda2(
    private val client: MatchCacheClient,
    private val path: String,
    private val bytes: ByteArray,
    private val body: String?
) {
    suspend fun invokeTyped(bearerToken: String?): HttpResponse {
        val httpClient = client.httpClient
        val fullUrl = client.tangleConfig.url + this.path
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.method = HttpMethod.Post
        requestBuilder.url(fullUrl)
        requestBuilder.contentType(ContentType.Application.Json)
        if (bearerToken != null) {
            requestBuilder.header("Authorization", "Bearer $bearerToken")
        }
        // The signature is computed from the raw bytes while the builder already holds the method,
        // URL, content type and any token header, but no body yet.
        client.tangleHub.sign(requestBuilder, "POST", this.path, this.bytes)
        val body = this.body
        if (body == null) {
            // A null body becomes NullBody, which sends no content, yet bodyType is still recorded
            // as String.
            requestBuilder.body = NullBody
            // If typeOf throws, kType falls back to null and TypeInfo then carries only the String
            // class.
            val kType: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            requestBuilder.bodyType = TypeInfo(String::class, kType)
        } else if ((body as Any) is OutgoingContent) {
            requestBuilder.body = body
            requestBuilder.bodyType = null
        } else {
            requestBuilder.body = body
            val kType2: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            requestBuilder.bodyType = TypeInfo(String::class, kType2)
        }
        requestBuilder.method = HttpMethod.Post
        return HttpStatement(
            builder = requestBuilder,
            client = httpClient
        ).execute()
    }
}
