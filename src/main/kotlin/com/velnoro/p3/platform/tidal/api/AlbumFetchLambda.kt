/*
 * Fetches one album from the Tidal open API and turns the JSON:API response into a TidalAlbum. The
 * request goes through the provider's retrying client, then the provider indexes the resources,
 * resolves the album and parses it, in that order. Errors are passed to rethrowFailure first; any
 * that come back from it are logged and wrapped in a plain Exception.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.network.NetworkException
import com.velnoro.network.rethrowFailure
import com.velnoro.p3.platform.tidal.models.TidalAlbum
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import io.ktor.client.request.parameter

class AlbumFetchLambda(private val albumId: String, val provider: TidalApi) {

    suspend fun fetchAlbum(accessToken: String): TidalAlbum =
        try {
            val albumResponse = provider.httpClient
                .fetchWithRetry<TidalJsonApiDocument<TidalJsonApiResource>>(
                    "https://openapi.tidal.com/v2/albums/$albumId",
                ) {
                    provider.addAuthHeader(accessToken, this)
                    parameter("countryCode", provider.countryCode)
                    // Asking for cover art puts it in included, so it is indexed next to the
                    // album.
                    parameter("include", "coverArt")
                }
            val resources = provider.indexResources(
                listOf(albumResponse.data),
                albumResponse.included,
            )
            // If resolution gives null, the raw data resource is parsed instead.
            val resolved = provider.resolveResource(albumResponse.data, resources) ?: albumResponse.data
            // A null parse result is thrown as NetworkException, so the catch below handles it
            // like any other failure.
            provider.parseAlbum(resolved, resources) ?: throw NetworkException("Missing album attributes")
        } catch (e: Exception) {
            e.rethrowFailure()
            provider.logger.errorWithThrowable("TidalApi", "Error getting album $albumId: ${e.message}", e)
            throw Exception("Failed to get album $albumId: ${e.message}", e)
        }
}
