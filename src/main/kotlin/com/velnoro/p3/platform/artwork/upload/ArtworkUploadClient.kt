package com.velnoro.p3.platform.artwork.upload

import com.velnoro.p3.api.artwork.ArtworkUploadPlan
import com.velnoro.p3.api.artwork.ArtworkUploadPlanItem
import com.velnoro.p3.api.artwork.ArtworkUploadPlanRequest
import com.velnoro.p3.api.artwork.ArtworkUploadPlanResponse
import com.velnoro.p3.api.artwork.ArtworkUploadResponse
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.artwork.ArtworkUploader
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * [ArtworkUploader] implementation that uploads artwork to Tangle and returns
 * media keys, keyed by the original local SHA-256.
 *
 * Requests a signed-upload plan for the whole batch first: `DIRECT` bytes are
 * PUT to a signed URL, falling back to a POST through Tangle if that fails,
 * `PROXY` posts through Tangle, and `ALREADY_PRESENT` skips the upload.
 * Returns an empty map when given no artwork, without making any HTTP call.
 */
class ArtworkUploadClient(
    private val httpClient: HttpClient,
    private val tangleConfig: EnvironmentManager,
    private val tangleAuth: TokenSource,
    private val logger: Logger2,
) : ArtworkUploader {

    override suspend fun backupArtwork(artworks: List<ArtworkData>): Result<Map<String, String>> {
        if (artworks.isEmpty()) return Result.success(emptyMap())
        return try {
            val plans = requestUploadPlans(artworks)
            // All uploads run at once, one per artwork. Any exception from one cancels the others
            // and fails the whole batch, while a null result only leaves that artwork out of the
            // map.
            val mediaKeys = coroutineScope {
                // Pairs each artwork with its plan by position, so plans must come back in request
                // order; the size check in requestUploadPlans keeps zip from silently dropping
                // unmatched items.
                artworks.zip(plans).map { (artwork, plan) ->
                    async { resolveMediaKey(artwork, plan)?.let { artwork.sha256 to it } }
                }.awaitAll().filterNotNull().toMap()
            }
            Result.success(mediaKeys)
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming a Result.failure.
            throw e
        } catch (e: Throwable) {
            logger.warn(TAG) { "Artwork upload failed: ${e.message}" }
            Result.failure(e)
        }
    }

    private suspend fun requestUploadPlans(artworks: List<ArtworkData>): List<ArtworkUploadPlan> {
        val response = withAuthRetry { token ->
            httpClient.post("${tangleConfig.url}/api/v1/artwork/upload-plan") {
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(
                    ArtworkUploadPlanRequest(
                        items = artworks.map { artwork ->
                            ArtworkUploadPlanItem(
                                sha256 = artwork.sha256,
                                mimeType = artwork.mimeType,
                                sizeBytes = artwork.bytes.size.toLong(),
                            )
                        },
                    ),
                )
            }
        }
        check(response.status.isSuccess()) {
            "artwork upload plan returned ${response.status}"
        }
        val plans = response.body<ArtworkUploadPlanResponse>().plans
        // Without this, a short plan list would leave trailing artworks unuploaded with no error,
        // because zip stops at the shorter list.
        check(plans.size == artworks.size) {
            "artwork upload plan returned ${plans.size} of ${artworks.size} items"
        }
        return plans
    }

    /**
     * Carries out [plan] for [artwork], returning the media key to record, or
     * `null` when the proxy upload fails or the plan mode is not recognized.
     */
    private suspend fun resolveMediaKey(artwork: ArtworkData, plan: ArtworkUploadPlan): String? {
        // A blank key counts as missing, so that artwork is left out of the result map rather than
        // recorded with an empty key.
        val planKey = plan.mediaKey?.takeIf { it.isNotBlank() }
        return when (plan.mode) {
            "ALREADY_PRESENT" -> planKey
            "DIRECT" -> {
                // A successful PUT still yields null if the plan carried no usable key.
                if (putToSignedUrl(artwork, plan)) planKey else uploadDirect(artwork)
            }
            "PROXY" -> uploadDirect(artwork)
            // Unrecognized mode: leave it for a later backup pass.
            else -> null
        }
    }

    /**
     * PUTs [artwork]'s bytes to [plan]'s signed [ArtworkUploadPlan.uploadUrl]
     * with [ArtworkUploadPlan.headers]. Returns `false` (rather than throwing)
     * on a missing URL, any non-2xx or failure so [resolveMediaKey] falls back
     * to the Tangle proxy.
     */
    private suspend fun putToSignedUrl(artwork: ArtworkData, plan: ArtworkUploadPlan): Boolean {
        // A whitespace-only URL is treated as missing.
        val url = plan.uploadUrl?.trim().orEmpty()
        if (url.isEmpty()) return false
        return try {
            val response = httpClient.put(url) {
                for ((headerName, headerValue) in plan.headers) {
                    header(headerName, headerValue)
                }
                // Plan headers may already set Content-Type in any case; adding another would send
                // a duplicate the signed URL may reject.
                if (plan.headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                    contentType(ContentType.parse(artwork.mimeType))
                }
                setBody(artwork.bytes)
            }
            response.status.isSuccess()
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of triggering the proxy fallback.
            throw e
        } catch (e: Throwable) {
            logger.warn(TAG) { "Signed artwork PUT failed: ${e.message}" }
            false
        }
    }

    /** Proxy-mediated per-file upload through Tangle. */
    private suspend fun uploadDirect(artwork: ArtworkData): String? {
        val response = withAuthRetry { token ->
            httpClient.post("${tangleConfig.url}/api/v1/artwork") {
                header("Authorization", "Bearer $token")
                contentType(ContentType.parse(artwork.mimeType))
                setBody(artwork.bytes)
            }
        }
        // Returns null instead of throwing so one rejected file does not fail the batch.
        if (!response.status.isSuccess()) {
            logger.warn(TAG) { "Artwork upload returned ${response.status}" }
            return null
        }
        return response.body<ArtworkUploadResponse>().mediaKey
    }

    /** Runs [request] with the current access token, refreshing it once on a 401. */
    private suspend fun withAuthRetry(
        request: suspend (accessToken: String) -> HttpResponse,
    ): HttpResponse {
        var token = tangleAuth.getAccessToken() ?: error("No Tangle access token available")
        val firstResponse = request(token)
        // Only a 401 triggers a refresh; every other status goes back to the caller unchanged.
        if (firstResponse.status != HttpStatusCode.Unauthorized) return firstResponse

        tangleAuth.refreshAccessToken()
        token = tangleAuth.getAccessToken() ?: error("No Tangle access token available after retry")
        // At most two attempts: this response is returned even if it is another 401.
        return request(token)
    }

    private companion object {
        const val TAG = "ArtworkUploadClient"
    }
}
