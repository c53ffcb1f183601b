/*
 * Wraps a Ktor HttpClient to register and index devices, list, claim and report on download jobs,
 * and create and fetch download requests. Every public method builds its request inside
 * executeWithAuth, which supplies a bearer token, retries once after a 401 with a refreshed token,
 * and turns any other non-success status into DownloadHttpException. Methods that return data
 * decode the JSON body only after that check, so callers get either a parsed DTO or an exception.
 * Each URL is the configured server URL followed by a path, and device and request ids are
 * path-encoded where they are interpolated.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess

/**
 * Thin HTTP client for the `/me/devices`, `/me/downloads` and
 * `/me/download-requests` endpoints the downloader needs.
 *
 * Auth uses the platform's [TokenSource].
 */
class BandcampDownloadClient(
    private val client: HttpClient,
    private val serverConfig: EnvironmentManager,
    private val tokenProvider: TokenSource,
) {
    suspend fun reportDevice(deviceId: String, request: ReportDeviceRequest) {
        // The PUT response is discarded, but a non-success status still raises an exception from
        // executeWithAuth.
        executeWithAuth { accessToken ->
            client.put(absoluteUrl("/me/devices/${deviceId.encodeURLPathPart()}")) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
    }

    /**
     * Targets the same device path as reportDevice with a bandcamp-index suffix, and sends the
     * index DTO as the JSON body.
     */
    suspend fun uploadDeviceIndex(deviceId: String, dto: BandcampDeviceIndexDto) {
        executeWithAuth { accessToken ->
            client.put(
                absoluteUrl(
                    "/me/devices/${deviceId.encodeURLPathPart()}/bandcamp-index",
                ),
            ) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                setBody(dto)
            }
        }
    }

    suspend fun getDevices(): List<DeviceDto> {
        val response = executeWithAuth { accessToken ->
            client.get(absoluteUrl("/me/devices")) { addAuthHeader(accessToken) }
        }
        // The server wraps the list in a devices field, so the wrapper is decoded and then
        // unwrapped.
        return response.body<DevicesResponse>().devices
    }

    suspend fun getDownloadJobs(deviceId: String): List<DownloadJobDto> {
        val response = executeWithAuth { accessToken ->
            client.get(absoluteUrl("/me/downloads")) {
                addAuthHeader(accessToken)
                // The device id goes in the query string as device, and the jobs field of the
                // reply is unwrapped below.
                parameter("device", deviceId)
            }
        }
        return response.body<JobsResponse>().jobs
    }

    suspend fun claimDownload(downloadId: String, deviceId: String): DownloadJobDto {
        val response = executeWithAuth { accessToken ->
            client.post(absoluteUrl("/me/downloads/$downloadId/claim")) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                // The claiming device is sent in a DeviceRequest body, and the job the server
                // returns is decoded as the result.
                setBody(DeviceRequest(deviceId))
            }
        }
        return response.body<DownloadJobDto>()
    }

    suspend fun reportProgress(downloadId: String, deviceId: String, percent: Int) {
        executeWithAuth { accessToken ->
            client.post(absoluteUrl("/me/downloads/$downloadId/progress")) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                // No range check is made on percent here; it is forwarded as given.
                setBody(ProgressRequest(deviceId, percent))
            }
        }
    }

    suspend fun completeDownload(downloadId: String, deviceId: String, success: Boolean, error: String?) {
        executeWithAuth { accessToken ->
            client.post(absoluteUrl("/me/downloads/$downloadId/complete")) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                // The nullable error is forwarded as given, alongside the success flag, inside
                // CompleteRequest.
                setBody(CompleteRequest(deviceId, success, error))
            }
        }
    }

    /** Create a download request for a release. */
    suspend fun createDownloadRequest(
        deviceId: String,
        dto: DownloadRequestReleaseDto,
    ): DownloadRequestDto {
        val response = executeWithAuth { accessToken ->
            client.post(absoluteUrl("/me/download-requests")) {
                addAuthHeader(accessToken)
                contentType(ContentType.Application.Json)
                setBody(CreateDownloadRequest(deviceId, dto))
            }
        }
        return response.body<DownloadRequestDto>()
    }

    /** Fetch one download request. */
    suspend fun getDownloadRequest(id: String): DownloadRequestDto {
        val response = executeWithAuth { accessToken ->
            client.get(absoluteUrl("/me/download-requests/${id.encodeURLPathPart()}")) {
                addAuthHeader(accessToken)
            }
        }
        return response.body<DownloadRequestDto>()
    }

    /**
     * The URL is built by plain concatenation, so a base of X and a path of /me/devices give
     * X/me/devices, and any slash between them must come from the two parts.
     */
    private fun absoluteUrl(path: String) = "${serverConfig.url}$path"

    private fun HttpRequestBuilder.addAuthHeader(accessToken: String) {
        header(HttpHeaders.Authorization, "Bearer $accessToken")
    }

    /**
     * Runs [block] with the current access token; on 401 refreshes the token and
     * retries once. Non-success responses throw [DownloadHttpException].
     */
    private suspend fun executeWithAuth(block: suspend (String) -> HttpResponse): HttpResponse {
        // A missing token fails before any network call and is reported as a 401, so callers can
        // treat it like a server auth rejection.
        val firstToken = tokenProvider.getAccessToken()
            ?: throw DownloadHttpException(401, "not signed in")

        var response = block(firstToken)
        // There is only one retry: if the second call also returns 401, it falls through to the
        // error path below.
        if (response.status == HttpStatusCode.Unauthorized) {
            tokenProvider.refreshAccessToken()

            // The token is read again after the refresh, and if the refresh left no token, the
            // retry is abandoned with the same not-signed-in error.
            val currentToken = tokenProvider.getAccessToken()
                ?: throw DownloadHttpException(401, "not signed in")

            response = block(currentToken)
        }
        if (response.status.isSuccess()) return response

        // The error body is parsed on a best-effort basis, so a missing or mismatched body yields
        // null and the HTTP status is still reported.
        val error = runCatching { response.body<ErrorBody>().error }.getOrNull()
        throw DownloadHttpException(response.status.value, "HTTP ${response.status.value}", error)
    }
}
