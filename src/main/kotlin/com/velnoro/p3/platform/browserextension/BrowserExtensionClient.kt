package com.velnoro.p3.platform.browserextension

import com.velnoro.platform.bandcampdownloads.BandcampDownloadClient
import com.velnoro.platform.bandcampdownloads.DeviceDto
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Handles the browser-extension connection flow inside the app: list the
 * already paired extensions, fetch a handoff URL to pair a new one, and
 * approve a short claim code shown by the extension. Requests carry the
 * access token and are retried once after refreshing it on 401.
 */
class BrowserExtensionClient(
    private val httpClient: HttpClient,
    private val urlProvider: EnvironmentManager,
    private val tokenProvider: TokenSource,
    private val deviceRepository: BandcampDownloadClient,
) {
    /** Only the devices whose platform is the browser extension. */
    suspend fun fetchExtensionDevices(): List<DeviceDto> =
        deviceRepository.getDevices().filter { it.platform == BROWSER_EXTENSION_PLATFORM }

    /**
     * Request a handoff code and return the `/connect-extension` URL to open
     * to pair a fresh install. The code is passed in the URL fragment.
     */
    suspend fun fetchConnectUrl(): String {
        val response = postWithAuth(ME_EXTENSION_CONNECT_PATH, null)
        val code = response.body<HandoffResponse>().code
        // Browsers do not send the fragment to the server. A code of abc yields the base URL
        // followed by /connect-extension#code=abc.
        return "${urlProvider.url}$EXTENSION_CONNECT_PATH#code=$code"
    }

    /**
     * Approve a short claim code the extension displays, so it can pair
     * without a visible QR. Returns `true` when the code was approved,
     * `false` when it is no longer valid (404) so the UI can prompt the user
     * to generate a fresh one.
     */
    suspend fun approveDeviceCode(code: String): Boolean =
        try {
            // Surrounding whitespace is stripped from the typed code before it is sent.
            postWithAuth(ME_DEVICE_CODE_APPROVE_PATH, ApproveRequest(code.trim()))
            true
        } catch (e: ApiStatusException) {
            // Only 404 means the code expired. Any other failure, including a 401 that survived
            // the retry, is rethrown.
            if (e.statusCode == HttpStatusCode.NotFound.value) false else throw e
        }

    /** Authenticated POST, with a single 401 → refresh → retry. */
    private suspend fun postWithAuth(path: String, body: ApproveRequest?): HttpResponse {
        suspend fun send(token: String) =
            httpClient.post("${urlProvider.url}$path") {
                addBearerHeader(token)
                // With a null body, no content type is set and the POST goes out empty.
                body?.let {
                    contentType(ContentType.Application.Json)
                    setBody(it)
                }
            }

        // A missing token is reported as a 401 without sending anything, so callers handle it the
        // same way as a rejected token.
        val token = tokenProvider.getAccessToken() ?: throw ApiStatusException(HttpStatusCode.Unauthorized.value, "not signed in")
        var response = send(token)
        // Retries at most once. A second 401 falls through to the status check below and is thrown
        // as 401.
        if (response.status == HttpStatusCode.Unauthorized) {
            tokenProvider.refreshAccessToken()
            // Reads the token again after the refresh. If the refresh left no token, this is still
            // treated as not signed in.
            val fresh = tokenProvider.getAccessToken() ?: throw ApiStatusException(HttpStatusCode.Unauthorized.value, "not signed in")
            response = send(fresh)
        }
        if (!response.status.isSuccess()) {
            throw ApiStatusException(response.status.value, "HTTP ${response.status.value}")
        }
        return response
    }

    private fun HttpRequestBuilder.addBearerHeader(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    companion object {
        private const val EXTENSION_CONNECT_PATH = "/connect-extension"
        private const val ME_EXTENSION_CONNECT_PATH = "/me/extension-connect"
        private const val ME_DEVICE_CODE_APPROVE_PATH = "/me/device-code/approve"
        private const val BROWSER_EXTENSION_PLATFORM = "browser-extension"
    }
}
