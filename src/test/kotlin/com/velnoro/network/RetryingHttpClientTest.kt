/*
 * Checks RetryingHttpClient's retry rules against a MockEngine under runTest, whose virtual clock
 * counts delays without waiting. A 429 and a 503 are retried until a 200 decodes. A 401, 404 or
 * 400 fails on the first attempt with its own HttpStatusException type.
 */
package com.velnoro.network

import com.velnoro.p3.logging.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class RetryingHttpClientTest {
    private fun client(engine: MockEngine) = RetryingHttpClient(HttpClient(engine), Json, AppLogger.NONE)

    @Test
    fun `a 429 waits its Retry-After plus a second, a 503 backs off, then the answer is decoded`() = runTest {
        // One status is taken per request, so the queue fixes the order 429, 503, 200.
        val statuses = ArrayDeque(listOf(HttpStatusCode.TooManyRequests, HttpStatusCode.ServiceUnavailable, HttpStatusCode.OK))
        val engine = MockEngine {
            val status = statuses.removeFirst()
            // Every response, including the 503, carries a Retry-After of 2 seconds.
            respond(if (status == HttpStatusCode.OK) """{"id":"x"}""" else "busy", status, headersOf("Retry-After", "2"))
        }

        val answer = client(engine).fetchWithRetry<JsonObject>("https://api.example.test/v1/me")

        assertEquals("x", answer["id"]?.jsonPrimitive?.content)
        // Three requests: the two failures and the answer.
        assertEquals(3, engine.requestHistory.size)
        // 3000 ms for the rate limit, then the second attempt's backoff of 2000 ms.
        assertEquals(5_000L, currentTime)
    }

    @Test
    fun `refused, missing and bad requests fail at once without a second attempt`() = runTest {
        for ((status, type) in listOf(
            HttpStatusCode.Unauthorized to UnauthorizedException::class,
            HttpStatusCode.NotFound to NotFoundException::class,
            HttpStatusCode.BadRequest to HttpStatusException::class,
        )) {
            val engine = MockEngine { respond("no", status) }
            // The expected type is the common HttpStatusException; the next line checks the exact
            // subclass.
            val error = assertFailsWith<HttpStatusException> { client(engine).fetchRawJson("https://api.example.test/v1/me") }
            assertEquals(type, error::class, status.toString())
            // A single request shows no retry happened.
            assertEquals(1, engine.requestHistory.size, status.toString())
        }
    }
}
