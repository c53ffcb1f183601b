/*
 * Wraps each inbox operation of the Tangle backend as a suspend call that returns a Kotlin Result
 * instead of throwing. Every public method takes the same path: withAuth attaches a bearer token
 * and retries once after a 401, parseError turns a non-2xx status into an HttpStatusException,
 * and, where a result type is expected, the body is deserialized into the api type. An
 * unconfigured backend or a missing token also ends as a failed Result, while coroutine
 * cancellation is rethrown so it still reaches the caller.
 */
package com.velnoro.p3.platform.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxEntryStateRequest
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxFollowPatch
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.inbox.InboxHandle
import com.velnoro.p3.api.inbox.InboxHandleRequest
import com.velnoro.p3.api.inbox.InboxResolveRequest
import com.velnoro.p3.api.inbox.InboxResolveResponse
import com.velnoro.p3.api.inbox.InboxSnapshot
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HTTP client for the Tangle backend's inbox endpoints, authenticated with a bearer token.
 */
class InboxClient(
    private val httpClient: HttpClient,
    private val tangleConfig: EnvironmentManager,
    private val tokenProvider: TokenSource,
) {
    /**
     * Used only by parseError; ignoreUnknownKeys lets an error body carry fields besides "error"
     * without failing the parse. Success bodies are decoded through httpClient's own
     * configuration, not this instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Shared by all public methods: runCatching turns any thrown exception into a failed Result,
     * and onFailure rethrows CancellationException so cancelling the coroutine is not swallowed as
     * an ordinary error.
     */
    suspend fun getSnapshot(): Result<InboxSnapshot> = runCatching {
        val response = withAuth { token ->
            httpClient.get(buildUrl("/inbox")) {
                addAuthHeader(this, token)
            }
        }
        // Checked after withAuth, so a 401 here means the retried request was refused too.
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxSnapshot>()
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun resolve(request: InboxResolveRequest): Result<InboxResolveResponse> = runCatching {
        val response = withAuth { token ->
            httpClient.post(buildUrl("/inbox/resolve")) {
                addAuthHeader(this, token)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxResolveResponse>()
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun follow(request: InboxFollowRequest): Result<InboxFollow> = runCatching {
        val response = withAuth { token ->
            httpClient.post(buildUrl("/inbox/follows")) {
                addAuthHeader(this, token)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxFollow>()
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * encodeURLPathPart keeps the handle a single path segment: "a b/c" becomes a%20b%2Fc instead
     * of adding a path level.
     */
    suspend fun updateFollow(handle: String, following: Boolean): Result<InboxFollow> = runCatching {
        val response = withAuth { token ->
            httpClient.patch(buildUrl("/inbox/follows/${handle.encodeURLPathPart()}")) {
                addAuthHeader(this, token)
                contentType(ContentType.Application.Json)
                setBody(InboxFollowPatch(following))
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxFollow>()
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Succeeds on any 2xx status without reading the body, so the Result carries only Unit.
     */
    suspend fun unfollow(handle: String): Result<Unit> = runCatching {
        val response = withAuth { token ->
            httpClient.delete(buildUrl("/inbox/follows/${handle.encodeURLPathPart()}")) {
                addAuthHeader(this, token)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * A POST with no body; the server's answer is decoded as an InboxFollow.
     */
    suspend fun checkFollow(handle: String): Result<InboxFollow> = runCatching {
        val response = withAuth { token ->
            httpClient.post(buildUrl("/inbox/follows/${handle.encodeURLPathPart()}/check")) {
                addAuthHeader(this, token)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxFollow>()
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun askAgain(handle: String): Result<InboxFollow> = runCatching {
        val response = withAuth { token ->
            httpClient.post(buildUrl("/inbox/follows/${handle.encodeURLPathPart()}/ask-again")) {
                addAuthHeader(this, token)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxFollow>()
    }.onFailure { if (it is CancellationException) throw it }

    /** Turns down a pending follow; only the status is read. */
    suspend fun reject(handle: String): Result<Unit> = runCatching {
        val response = withAuth { token ->
            httpClient.post(buildUrl("/inbox/follows/${handle.encodeURLPathPart()}/reject")) {
                addAuthHeader(this, token)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * A rejected handle surfaces as an HttpStatusException carrying the server's error text.
     */
    suspend fun setHandle(handle: String): Result<InboxHandle> = runCatching {
        val response = withAuth { token ->
            httpClient.put(buildUrl("/inbox/handle")) {
                addAuthHeader(this, token)
                contentType(ContentType.Application.Json)
                setBody(InboxHandleRequest(handle))
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxHandle>()
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun clearHandle(): Result<Unit> = runCatching {
        val response = withAuth { token ->
            httpClient.delete(buildUrl("/inbox/handle")) {
                addAuthHeader(this, token)
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * state is sent as a plain string, so its allowed values are checked only by the server.
     */
    suspend fun updateEntryState(entryId: String, state: String): Result<InboxEntry> = runCatching {
        val response = withAuth { token ->
            httpClient.patch(buildUrl("/inbox/entries/${entryId.encodeURLPathPart()}")) {
                addAuthHeader(this, token)
                contentType(ContentType.Application.Json)
                setBody(InboxEntryStateRequest(state))
            }
        }
        if (!response.status.isSuccess()) throw parseError(response)
        response.body<InboxEntry>()
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * Plain concatenation with no separator handling: every path here starts with a slash, so a
     * base ending in /api gives /api/inbox.
     */
    private fun buildUrl(path: String): String = tangleConfig.url + path

    private fun addAuthHeader(builder: HttpRequestBuilder, token: String) {
        builder.header(HttpHeaders.Authorization, "Bearer $token")
    }

    // Runs the request with the current token; on 401 refreshes the token and retries once.
    private suspend fun withAuth(block: suspend (String) -> HttpResponse): HttpResponse {
        // error throws IllegalStateException, which the caller's runCatching returns as a failure
        // before any request is sent.
        if (!tangleConfig.isReady) error("Tangle backend is not configured")
        // A missing token is reported as a 401 with no message, the same shape as a server
        // rejection.
        val token = tokenProvider.getAccessToken() ?: throw HttpStatusException(401, null)
        val response = block(token)
        // Only 401 triggers a refresh; every other status, success or failure, goes straight back
        // to the caller.
        if (response.status != HttpStatusCode.Unauthorized) return response
        // The new token is read back through getAccessToken rather than taken from this call.
        tokenProvider.refreshAccessToken()
        val refreshedToken = tokenProvider.getAccessToken() ?: throw HttpStatusException(401, null)
        // Second and last attempt: its response is returned as is, even another 401, and the
        // caller's status check then turns it into an error.
        return block(refreshedToken)
    }

    private suspend fun parseError(response: HttpResponse): HttpStatusException {
        // Any failure while reading or parsing the body, such as non-JSON text, an array or a
        // non-primitive error value, yields a null message instead of masking the status.
        val message = runCatching {
            json.parseToJsonElement(response.bodyAsText()).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()
        // The status code is always kept; a 409 with {"error":"taken"} gives
        // HttpStatusException(409, "taken").
        return HttpStatusException(response.status.value, message)
    }
}
