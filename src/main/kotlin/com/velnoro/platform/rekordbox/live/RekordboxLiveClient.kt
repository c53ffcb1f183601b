/*
 * Talks to a local agent over HTTP on the loopback address, taking the port and User-Agent from
 * RekordboxAgentInfo. The hello call probes liveness and turns every failure except cancellation
 * into false. The three POST calls share one helper that adds Bearer auth and a longer timeout,
 * and they let transport errors reach the caller. Response bodies go through a lenient JSON parse
 * that yields null rather than throwing.
 */
package com.velnoro.platform.rekordbox.live

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Client for the `rekordboxAgent` local-sync HTTP API on 127.0.0.1.
 *
 *  - `GET /api/v1/hello` → `{"result": true}` once rekordboxAgent is up.
 *  - `POST /api/v1/localSync/prepare` (empty JSON body `{}`, Bearer auth)
 *    → `{"syncToken": "…", …}`.
 *  - `POST /api/v1/localSync/mutateItems` (JSON body, Bearer auth)
 *    → `{"result": true, "data": {"localUSNs": [1]}}`.
 *  - `POST /api/v1/localSync/close` (empty JSON body `{}`, Bearer auth)
 *    → success is HTTP 200.
 *
 * [prepareSync] maps an HTTP 401 to [LiveState.Unauthorized].
 */
class RekordboxLiveClient(private val client: HttpClient) {
    /**
     * Returns true only for HTTP 200 with a body whose result is boolean true. Another status, a
     * body that isn't JSON, or a thrown network error all give false.
     */
    suspend fun hello(info: RekordboxAgentInfo): Boolean {
        return try {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${info.port}/api/v1/hello"))
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", info.userAgent)
                .GET()
                .build()
            val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
            response.statusCode() == 200 &&
                parseJsonObject(response.body())
                    ?.get("result")?.jsonPrimitive?.booleanOrNull == true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    suspend fun prepareSync(info: RekordboxAgentInfo, token: String): LiveState {
        val response = post(info, "localSync/prepare", token, body = "{}")
        // 401 is checked before anything else so callers can tell an auth problem apart from other
        // failures.
        if (response.statusCode() == 401) return LiveState.Unauthorized
        val syncToken = if (response.statusCode() == 200) {
            parseJsonObject(response.body())?.get("syncToken")?.jsonPrimitive?.contentOrNull
        } else {
            null
        }
        // A 200 with a blank or missing syncToken and a non-200 such as 500 both end up as Failed,
        // carrying the status and the raw body.
        return if (syncToken.isNullOrBlank()) {
            LiveState.Failed(response.statusCode(), response.body())
        } else {
            LiveState.Ready(syncToken)
        }
    }

    /**
     * Sends the mutateItems JSON [body].
     * Returns the reported `localUSNs`; throws [RekordboxWriteException]
     * when rekordbox rejects the batch.
     */
    suspend fun mutateItems(info: RekordboxAgentInfo, token: String, body: String): List<Long> {
        val response = post(info, "localSync/mutateItems", token, body)
        val parsed = parseJsonObject(response.body())
        // A 200 whose result is false or missing still throws, and the message keeps only the
        // first 300 characters of the body.
        if (response.statusCode() != 200 ||
            parsed?.get("result")?.jsonPrimitive?.booleanOrNull != true
        ) {
            throw RekordboxWriteException(
                "rekordboxAgent rejected mutateItems (HTTP ${response.statusCode()}): " +
                    response.body().take(300)
            )
        }
        // Missing data or localUSNs yields an empty list, and primitives that aren't longs are
        // dropped, so [1,"x",3] gives [1,3].
        return (parsed?.get("data") as? JsonObject)
            ?.get("localUSNs")
            ?.let { it as? JsonArray }
            ?.mapNotNull { it.jsonPrimitive.longOrNull }
            ?: emptyList()
    }

    suspend fun closeSync(info: RekordboxAgentInfo, token: String): Boolean {
        val response = post(info, "localSync/close", token, body = "{}")
        // Only the status is checked; the body is ignored.
        return response.statusCode() == 200
    }

    private suspend fun post(
        info: RekordboxAgentInfo,
        path: String,
        token: String,
        body: String,
    ): HttpResponse<String> {
        // Uses a 30-second timeout against 5 seconds for hello, and doesn't catch exceptions.
        val request = HttpRequest.newBuilder(
            URI("http://127.0.0.1:${info.port}/api/v1/$path")
        )
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", info.userAgent)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    }

    /**
     * Both malformed text and valid JSON that isn't an object, such as an array, give null.
     */
    private fun parseJsonObject(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
}
