/*
 * Sends one JSON POST to the match cache service, with an optional bearer token and a signature
 * from client.tangleHub, and returns the raw HttpResponse. The constructor fixes the path, the
 * bytes to sign and the optional string body, and invokeTyped is given only the token. One
 * HttpRequestBuilder is filled in order and then run through HttpStatement on client.httpClient.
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

/**
 * The InternalAPI opt-in is needed because the code assigns HttpRequestBuilder.body and bodyType
 * directly instead of calling setBody.
 */
@OptIn(InternalAPI::class)
internal class PostRequestLambda(
    private val client: MatchCacheClient,
    private val path: String,
    private val bytes: ByteArray,
    private val body: String?
) {
    suspend fun invokeTyped(bearerToken: String?): HttpResponse {
        val httpClient = client.httpClient
        // The URL is joined with no separator, so a base of "host/api" and a path of "/matches"
        // give "host/api/matches".
        val fullUrl = client.tangleConfig.url + this.path
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.method = HttpMethod.Post
        requestBuilder.url(fullUrl)
        requestBuilder.contentType(ContentType.Application.Json)
        if (bearerToken != null) {
            requestBuilder.header("Authorization", "Bearer $bearerToken")
        }
        // sign runs after the URL, content type and Authorization header are set but before the
        // body is attached, and it signs the bytes field, not the body string.
        client.tangleHub.sign(requestBuilder, "POST", this.path, this.bytes)
        val body = this.body
        if (body == null) {
            val httpRequestBuilder = requestBuilder
            httpRequestBuilder.body = NullBody
            val it = requestBuilder
            val kType: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            it.bodyType = TypeInfo(String::class, kType)
        } else if ((body as Any) is OutgoingContent) {
            requestBuilder.body = body
            requestBuilder.bodyType = null
        } else {
            val httpRequestBuilder2 = requestBuilder
            httpRequestBuilder2.body = body
            val it2 = requestBuilder
            val kType2: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            it2.bodyType = TypeInfo(String::class, kType2)
        }
        requestBuilder.method = HttpMethod.Post
        return HttpStatement(
            builder = requestBuilder,
            client = httpClient
        ).execute()
    }
}
