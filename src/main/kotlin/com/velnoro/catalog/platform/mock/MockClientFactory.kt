package com.velnoro.catalog.platform.mock

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

public object MockClientFactory {
    /**
     * Returns a copy of [client] whose send pipeline hands every request that [api]
     * claims to a [MockEngine]-backed client serving the fake platforms' responses;
     * all other requests pass through unchanged.
     */
    public fun withMockEngine(client: HttpClient, api: MockPlatformApi): HttpClient {
        // Built once per call and shared by every intercepted request. Its call is the one the
        // caller reads, so it decodes JSON bodies as the program's client does.
        val mockClient = HttpClient(MockEngine { request ->
            val body = request.body.toByteArray().decodeToString()
            val response = api.route(request.method, request.url, body)
            respond(
                content = response.body,
                status = response.status,
                headers = headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            )
        }) {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
        }
        // config { } builds a new client, so the caller's client keeps its original send pipeline.
        return client.config { }.also { configured ->
            configured.plugin(HttpSend).intercept { request ->
                val refreshToken = (request.body as? FormDataContent)?.formData?.get("refresh_token")
                val authorization = request.headers[HttpHeaders.Authorization]
                if (api.isAuthorized(request.url.host, authorization, refreshToken)) {
                    // The request is copied and run on the mock client, whose call replaces the
                    // network one.
                    HttpStatement(HttpRequestBuilder().takeFrom(request), mockClient).execute().call
                } else {
                    execute(request)
                }
            }
        }
    }
}
