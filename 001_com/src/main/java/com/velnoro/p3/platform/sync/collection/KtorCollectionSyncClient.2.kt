package com.velnoro.p3.platform.sync.collection

import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.CollectionTreeRequest
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

/**
 * Ktor-based implementation of [CollectionSyncClient]. Uses the shared
 * Ktor client from [getHttpClient], passes bearer tokens on every request,
 * and parses the response bodies.
 */
class KtorCollectionSyncClient : CollectionSyncClient {
    private fun getEndpoint(path: String): String {
        // The path is appended as-is, so each caller passes it with its own leading slash.
        return "${getTangleSession().c()}$path"
    }

    override suspend fun push(
        request: CollectionPushRequest,
        bearerToken: String?,
    ): CollectionPushResponse {
        // A null token fails before any request is built. It is thrown outside the try, so it is
        // never wrapped.
        if (bearerToken == null) throw CollectionSyncUnauthorizedException()

        val client = getHttpClient()
        val url = getEndpoint("/collection-sync/push")

        try {
            val response: HttpResponse = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            when {
                // 401 is checked before the range test because 401 also falls outside 200..299 and
                // would otherwise become a server error.
                response.status == HttpStatusCode.Unauthorized ->
                    throw CollectionSyncUnauthorizedException()
                // Any other status outside 2xx, for example 403 or 500, is reported with its
                // numeric code.
                response.status.value !in 200..299 ->
                    throw CollectionSyncServerException(response.status.value)
            }

            // A body that cannot be read into the response type throws here and reaches the
            // generic catch, so it surfaces as a network exception.
            return response.body()
        } catch (e: CollectionSyncException) {
            throw e
        } catch (e: Exception) {
            throw CollectionSyncNetworkException(e)
        }
    }

    override suspend fun fetchSnapshot(
        afterType: EntityType?,
        afterKey: String?,
        limit: Int,
        since: Long,
        bearerToken: String?,
    ): CollectionSyncSnapshotResponse {
        if (bearerToken == null) throw CollectionSyncUnauthorizedException()

        val client = getHttpClient()
        val url = getEndpoint("/collection-sync/snapshot")

        try {
            val response: HttpResponse = client.get(url) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                url {
                    if (afterType != null) {
                        parameters.append("afterType", afterType.value)
                    }
                    if (afterKey != null) {
                        parameters.append("afterKey", afterKey)
                    }
                    // Limit is always sent and is not range-checked here.
                    parameters.append("limit", limit.toString())
                    // Since is sent only when positive, so 0 or a negative value leaves the
                    // parameter out.
                    if (since > 0) {
                        parameters.append("since", since.toString())
                    }
                }
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    throw CollectionSyncUnauthorizedException()
                response.status.value !in 200..299 ->
                    throw CollectionSyncServerException(response.status.value)
            }

            return response.body()
        } catch (e: CollectionSyncException) {
            throw e
        } catch (e: Exception) {
            throw CollectionSyncNetworkException(e)
        }
    }

    override suspend fun fetchStatus(
        since: Long?,
        deviceId: String?,
        bearerToken: String?,
    ): CollectionSyncStatusResponse {
        if (bearerToken == null) throw CollectionSyncUnauthorizedException()

        val client = getHttpClient()
        val url = getEndpoint("/collection-sync/status")

        try {
            val response: HttpResponse = client.get(url) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                // Unlike fetchSnapshot, only null omits since here. A value of 0 is still sent.
                since?.let { parameter("since", it) }
                deviceId?.let { parameter("deviceId", it) }
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    throw CollectionSyncUnauthorizedException()
                response.status.value !in 200..299 ->
                    throw CollectionSyncServerException(response.status.value)
            }

            return response.body()
        } catch (e: CollectionSyncException) {
            throw e
        } catch (e: Exception) {
            throw CollectionSyncNetworkException(e)
        }
    }

    override suspend fun fetchTree(
        request: CollectionTreeRequest,
        bearerToken: String?,
    ): CollectionTreeResponse {
        if (bearerToken == null) throw CollectionSyncUnauthorizedException()

        val client = getHttpClient()
        val url = getEndpoint("/collection-sync/tree")

        try {
            val response: HttpResponse = client.post(url) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            when {
                response.status == HttpStatusCode.Unauthorized ->
                    throw CollectionSyncUnauthorizedException()
                response.status.value !in 200..299 ->
                    throw CollectionSyncServerException(response.status.value)
            }

            return response.body()
        } catch (e: CollectionSyncException) {
            throw e
        } catch (e: Exception) {
            throw CollectionSyncNetworkException(e)
        }
    }
}
