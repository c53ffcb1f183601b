/*
 * Wraps a set of HTTP endpoints under the configured backend URL, each returning a Result so that
 * callers never see a thrown exception other than coroutine cancellation. Every public method
 * follows the same path: runSafely, then getAuthorized or postAuthorized, then withAuthRetry with
 * a bearer token, then a status check that turns non-2xx answers into a SharedPlaylistException
 * through parseError, then decoding of the response body. withAuthRetry retries once with a
 * refreshed token after a 401. parseError also resets the entitlement tier when the server reports
 * "upgrade_required".
 */
package com.velnoro.p3.platform.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.CreateSharedPlaylistRequest
import com.velnoro.p3.api.sharedplaylist.RenameSharedPlaylistRequest
import com.velnoro.p3.api.sharedplaylist.SetSharedPlaylistCollaborativeRequest
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangesRequest
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangesResponse
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInvitePreview
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistListResponse
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import java.util.concurrent.CancellationException

class SharedPlaylistClient(
    private val client: HttpClient,
    private val tangleConfig: EnvironmentManager,
    private val tangleAuth: TokenSource,
    private val authSession: EntitlementManager,
) {
    /**
     * Reports the same flag that withAuthRetry checks, so callers can skip requests that would
     * otherwise fail with an IllegalStateException wrapped in a Result.
     */
    fun isConfigured(): Boolean = tangleConfig.isReady

    suspend fun listSharedPlaylists(): Result<SharedPlaylistListResponse> {
        return runSafely {
            val response = getAuthorized("/shared-playlists")
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    suspend fun createSharedPlaylist(
        name: String,
        description: String,
        kind: SharedListKind,
        sourceId: String?,
        collaborative: Boolean,
    ): Result<SharedPlaylistState> {
        return runSafely {
            val response = postAuthorized("/shared-playlists") {
                contentType(ContentType.Application.Json)
                setBody(
                    CreateSharedPlaylistRequest(
                        name,
                        description,
                        kind,
                        sourceId,
                        collaborative,
                    )
                )
            }
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    /**
     * Polls one playlist and maps the answer to SharedPlaylistPollResult. It builds the GET itself
     * rather than using getAuthorized, because it needs to add an optional query parameter.
     */
    suspend fun getSharedPlaylist(playlistId: String, sinceVersion: Long?): Result<SharedPlaylistPollResult> {
        return runSafely {
            val response = withAuthRetry { token ->
                client.get {
                    url(buildUrl("/shared-playlists/${playlistId.encodeURLPathPart()}"))
                    header(HttpHeaders.Authorization, "Bearer $token")
                    // With sinceVersion = 5 the request carries ?sinceVersion=5. With null, no
                    // parameter is sent and the server is expected to return the full state.
                    if (sinceVersion != null) {
                        parameter("sinceVersion", sinceVersion)
                    }
                }
            }
            // This has to run before the isSuccess check. A 304 falls outside the 2xx range that
            // isSuccess accepts, so it would otherwise become a SharedPlaylistException instead of
            // NotModified.
            if (response.status == HttpStatusCode.NotModified) {
                SharedPlaylistPollResult.NotModified
            } else {
                if (!response.status.isSuccess()) throw parseError(response)
                SharedPlaylistPollResult.Changed(response.body())
            }
        }
    }

    suspend fun getSharedPlaylistChanges(
        playlistId: String,
        request: SharedPlaylistChangesRequest,
    ): Result<SharedPlaylistChangesResponse> {
        return runSafely {
            // encodeURLPathPart escapes characters such as "/" in the id. The id then stays a
            // single path segment and cannot add segments to the route.
            val response = postAuthorized("/shared-playlists/${playlistId.encodeURLPathPart()}/changes") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    suspend fun renameSharedPlaylist(playlistId: String, name: String): Result<SharedPlaylistState> {
        return runSafely {
            val response = postAuthorized("/shared-playlists/${playlistId.encodeURLPathPart()}/rename") {
                contentType(ContentType.Application.Json)
                setBody(RenameSharedPlaylistRequest(name))
            }
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    suspend fun setSharedPlaylistCollaborative(
        playlistId: String,
        collaborative: Boolean,
    ): Result<SharedPlaylistState> {
        return runSafely {
            val response = postAuthorized("/shared-playlists/${playlistId.encodeURLPathPart()}/collaborative") {
                contentType(ContentType.Application.Json)
                setBody(SetSharedPlaylistCollaborativeRequest(collaborative))
            }
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    /**
     * Only the status matters here. The response body is never read, and the lambda's value is
     * Unit.
     */
    suspend fun stopSharedPlaylist(playlistId: String): Result<Unit> {
        return runSafely {
            val response = postAuthorized("/shared-playlists/${playlistId.encodeURLPathPart()}/stop")
            if (!response.status.isSuccess()) throw parseError(response)
        }
    }

    suspend fun leaveSharedPlaylist(playlistId: String): Result<Unit> {
        return runSafely {
            val response = postAuthorized("/shared-playlists/${playlistId.encodeURLPathPart()}/leave")
            if (!response.status.isSuccess()) throw parseError(response)
        }
    }

    suspend fun previewSharedPlaylistInvite(inviteCode: String): Result<SharedPlaylistInvitePreview> {
        return runSafely {
            val response = getAuthorized("/shared-playlists/invites/${inviteCode.encodeURLPathPart()}")
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    suspend fun joinSharedPlaylist(inviteCode: String): Result<SharedPlaylistState> {
        return runSafely {
            val response = postAuthorized("/shared-playlists/invites/${inviteCode.encodeURLPathPart()}/join")
            if (!response.status.isSuccess()) throw parseError(response)
            response.body()
        }
    }

    // Wraps the block's outcome in a Result while letting coroutine cancellation propagate.
    private inline fun <T> runSafely(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // This catches the SharedPlaylistException from parseError or from a missing token,
            // the IllegalStateException from check, and network or decoding errors alike.
            Result.failure(e)
        }
    }

    /**
     * Plain string concatenation with no separator handling. The configured URL must therefore not
     * end with "/", since every path here starts with one.
     */
    private fun buildUrl(path: String): String {
        return tangleConfig.url + path
    }

    private suspend fun getAuthorized(path: String): HttpResponse {
        return withAuthRetry { token ->
            client.get {
                url(buildUrl(path))
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }

    /**
     * configure runs after the URL and Authorization header are set, so it adds the content type
     * and body. The default empty block sends a POST with no body, as stop, leave and join do.
     */
    private suspend fun postAuthorized(
        path: String,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        return withAuthRetry { token ->
            client.post {
                url(buildUrl(path))
                header(HttpHeaders.Authorization, "Bearer $token")
                configure()
            }
        }
    }

    // Sends the request once, and again with a refreshed token if the first answer is 401.
    private suspend fun withAuthRetry(block: suspend (String) -> HttpResponse): HttpResponse {
        // This throws before any token is fetched. runSafely turns it into a failed Result.
        check(tangleConfig.isReady) { "Tangle backend is not configured" }
        // A null token is reported as a 401 with no error code, the same shape as a server-side
        // auth failure.
        val token = tangleAuth.getAccessToken() ?: throw SharedPlaylistException(401, null)
        val firstResponse = block(token)
        if (firstResponse.status != HttpStatusCode.Unauthorized) {
            return firstResponse
        }
        // The retry happens only once. If the refreshed token also gets a 401, that response is
        // returned, and the caller's status check converts it into SharedPlaylistException(401,
        // code).
        tangleAuth.refreshAccessToken()
        val refreshedToken = tangleAuth.getAccessToken() ?: throw SharedPlaylistException(401, null)
        return block(refreshedToken)
    }

    private suspend fun parseError(response: HttpResponse): SharedPlaylistException {
        // A body that is not a JSON object, or has no "error" key, yields a null code rather than
        // throwing. The HTTP status is still reported either way.
        val errorCode = runCatching {
            json.parseToJsonElement(response.bodyAsText()).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull()
        // Resetting the tier here means every endpoint that hits this error updates the
        // entitlement state, with no handling needed at each call site.
        if (errorCode == "upgrade_required") {
            authSession.resetTier()
        }
        return SharedPlaylistException(response.status.value, errorCode)
    }

    private companion object {
        /**
         * In the shown code this parser is used only by parseError. Response bodies are decoded
         * through the HttpClient's own content negotiation.
         */
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
