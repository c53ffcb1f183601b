package com.velnoro.p3.platform.sync.collection

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.CollectionFetchRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class KtorCollectionSyncClient(
  private val httpClient: HttpClient,
  private val tangleSession: TangleSession,
) {
  suspend fun pullSince(
    since: Long,
    limit: Int,
  ): P3Result<CollectionSyncEnvelope> = request { accessToken ->
    httpClient.get("${tangleSession.baseUrl()}/collection-sync/pull") {
      header(HttpHeaders.Authorization, "Bearer $accessToken")
      url {
        parameters.append("since", since.toString())
        parameters.append("limit", limit.toString())
      }
    }
  }

  suspend fun fetchEntities(entityKeys: List<CollectionEntityKey>): P3Result<CollectionSyncEnvelope> =
    request { accessToken ->
      httpClient.post("${tangleSession.baseUrl()}/collection-sync/fetch") {
        header(HttpHeaders.Authorization, "Bearer $accessToken")
        contentType(ContentType.Application.Json)
        setBody(CollectionFetchRequest(entityKeys))
      }
    }

  suspend fun fetchDigest(): P3Result<CollectionSyncDigest> =
    request { accessToken ->
      httpClient.get("${tangleSession.baseUrl()}/collection-sync/digest") {
        header(HttpHeaders.Authorization, "Bearer $accessToken")
      }
    }

  suspend fun fetchCoverage(
    includeSourceCounts: Boolean = false,
  ): P3Result<CollectionSyncCoverageReport> =
    request { accessToken ->
      httpClient.get("${tangleSession.baseUrl()}/collection-sync/coverage") {
        header(HttpHeaders.Authorization, "Bearer $accessToken")
        // When false, the parameter is left out rather than sent as "false".
        if (includeSourceCounts) {
          parameter("includeSourceCounts", "true")
        }
      }
    }

  suspend fun fetchKeys(
    entityType: String,
    sinceKey: String? = null,
    limit: Int,
  ): P3Result<CollectionKeysPage> = request { accessToken ->
    httpClient.get("${tangleSession.baseUrl()}/collection-sync/keys") {
      header(HttpHeaders.Authorization, "Bearer $accessToken")
      url {
        parameters.append("entityType", entityType)
        // A null sinceKey omits the parameter entirely.
        sinceKey?.let { parameters.append("sinceKey", it) }
        parameters.append("limit", limit.toString())
      }
    }
  }

  // Runs the call with the session's access token and decodes a successful body.
  private suspend inline fun <reified T> request(
    noinline block: suspend (accessToken: String) -> HttpResponse,
  ): P3Result<T> =
    try {
      // The token is fetched once per call, and fetching it runs inside the try block.
      val response = block(tangleSession.accessToken())
      // The body is read before the status check so that a non-OK response's text can serve as the
      // error message. A blank body falls back to the fixed text.
      val body = response.bodyAsText()
      when (response.status) {
        // Only 200 counts as success. Any other status, including other 2xx codes, becomes a
        // Failure. A body that does not decode into T throws, and the catch below turns that into
        // a Failure too.
        HttpStatusCode.OK -> P3Result.Success(Json.decodeFromString<T>(body))
        else -> P3Result.Failure(
          P3Error(
            code = "tangle_sync_failed",
            message = body.ifBlank { "Tangle collection sync failed." },
          ),
        )
      }
    } catch (exception: Exception) {
      // Token, network and decode errors share the HTTP failure code, so callers cannot tell them
      // apart by code.
      P3Result.Failure(
        P3Error(
          code = "tangle_sync_failed",
          message = exception.message ?: "Tangle collection sync failed.",
        ),
      )
    }
}
