/*
 * Sends a signed POST with a JSON content type and an optional bearer token to a configured base
 * URL plus a path, and returns the response. The request passes through a single builder: it gets
 * its headers, then a signature from tangleHub, then the body, and is finally executed.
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
internal class PostRequestLambda3(
    private val client: MatchCacheClient,
    private val path: String,
    private val bytes: ByteArray,
    private val body: String?
) {
    suspend fun invokeTyped(bearerToken: String?): HttpResponse {
        val httpClient = client.httpClient
        // The path is appended as is, so it needs its own leading slash, for example "/matches".
        val fullUrl = client.tangleConfig.url + this.path
        val p1 = HttpRequestBuilder()
        p1.method = HttpMethod.Post
        p1.url(fullUrl)
        p1.contentType(ContentType.Application.Json)
        if (bearerToken != null) {
            p1.header("Authorization", "Bearer $bearerToken")
        }
        // The body is not yet attached when signing happens, so the signature depends only on the
        // separately passed bytes.
        client.tangleHub.sign(p1, "POST", this.path, this.bytes)
        val body = this.body
        if (body == null) {
            p1.body = NullBody
            val it = p1
            val it2: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            it.bodyType = TypeInfo(String::class, it2)
        } else if ((body as Any) is OutgoingContent) {
            p1.body = body
            p1.bodyType = null
        } else {
            // A non-null string is attached with bodyType set to String, so the client sends it as
            // text.
            p1.body = body
            val it2 = p1
            val it3: KType? = try {
                typeOf<String>()
            } catch (_: Throwable) {
                null
            }
            it2.bodyType = TypeInfo(String::class, it3)
        }
        p1.method = HttpMethod.Post
        return HttpStatement(
            builder = p1,
            client = httpClient
        ).execute()
    }
}
