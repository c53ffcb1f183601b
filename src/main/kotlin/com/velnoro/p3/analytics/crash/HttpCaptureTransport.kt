/*
 * Builds a new HttpClient on every call and uses one millisecond budget for the connect, the
 * request and the wait for the response. A blank host, any thrown error or a non-2xx status all
 * give false.
 */
package com.velnoro.p3.analytics.crash

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Posts a JSON body to `<host>/capture/` with the JDK HttpClient; reports whether
 * the server answered with a 2xx status.
 */
internal class HttpCaptureTransport(private val host: String) : SampleDecider {
    override fun send(body: String, timeout: Duration): Boolean {
        if (host.isBlank()) return false
        return try {
            // Coercing to at least 1 keeps a sub-millisecond or zero Duration from becoming a zero
            // timeout. For example, 0.4 ms truncates to 0 and is raised to 1.
            val timeoutMillis = timeout.inWholeMilliseconds.coerceAtLeast(1)
            val client = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofMillis(timeoutMillis))
                .build()
            val request = HttpRequest.newBuilder(URI.create("${host.trimEnd('/')}/capture/"))
                .timeout(java.time.Duration.ofMillis(timeoutMillis))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            // The body is discarded. The bounded get throws on timeout, and the catch turns that
            // into false.
            val statusCode = client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .get(timeoutMillis, TimeUnit.MILLISECONDS)
                .statusCode()
            statusCode in 200..299
        } catch (_: Throwable) {
            false
        }
    }
}
