/*
 * Requests the playback manifest for one track from the TIDAL open API and maps the returned
 * document into a TidalTrackManifest. Each instance holds the track key, API handle and manifest
 * type, while invoke takes the access token per call and also stores it in the result. Any
 * failure, including a missing uri, is logged and rethrown as a plain Exception wrapping the
 * cause.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.network.NetworkException
import com.velnoro.network.rethrowIfCancellation
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.p3.platform.tidal.models.DrmInfo
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.tidal.models.TidalTrackManifest
import com.velnoro.p3.platform.tidal.models.TidalTrackManifestDocument

import io.ktor.client.request.header
import io.ktor.client.request.parameter

internal class FetchTrackManifest(
    private val trackKey: String,
    private val api: TidalApi,
    private val manifestType: TidalManifestType,
) {
    suspend operator fun invoke(accessToken: String): TidalTrackManifest {
        val url = "https://openapi.tidal.com/v2/trackManifests/$trackKey"
        return try {
            // Retries with backoff and rate-limit handling are done by the shared client.
            val response = api.httpClient.fetchWithRetry<TidalTrackManifestDocument>(url) {
                api.addAuthHeader(accessToken, this)
                parameter("manifestType", manifestType.apiValue)
                // The formats parameter is added twice, so the query carries both HEAACV1 and
                // AACLC as separate values.
                parameter("formats", "HEAACV1")
                parameter("formats", "AACLC")
                parameter("uriScheme", "HTTPS")
                parameter("usage", "PLAYBACK")
                parameter("adaptive", "false")
                // A new UUID is made on every invoke, so each request carries its own playback
                // session id.
                header("x-playback-session-id", newUuid())
            }

            val uri = response.data.attributes?.uri
            if (uri == null) {
                // Thrown inside the try, so the catch below logs it and rewraps it like any other
                // failure.
                throw NetworkException("Track manifest for $trackKey is missing uri")
            }

            val drm = response.data.attributes?.drmData
            TidalTrackManifest(
                uri = uri,
                isPreview = response.data.attributes?.trackPresentation == "PREVIEW",
                previewReason = response.data.attributes?.previewReason,
                drm = if (drm == null) {
                    null
                } else {
                    DrmInfo(
                        drmSystem = drm.drmSystem,
                        licenseUrl = drm.licenseUrl,
                        certificateUrl = drm.certificateUrl,
                        initData = drm.initData,
                    )
                },
                accessToken = accessToken,
            )
        } catch (e: Exception) {
            // Runs first, before the error is logged or wrapped.
            e.rethrowIfCancellation()
            api.logger.error("TidalApi", "Error getting track manifest $trackKey: ${e.message}", e)
            throw Exception("Failed to get track manifest $trackKey: ${e.message}", e)
        }
    }
}
