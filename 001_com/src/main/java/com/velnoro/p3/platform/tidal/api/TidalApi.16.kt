package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.PlatformConfig
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.PlatformState
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchResults
import com.velnoro.music.platform.SearchType
import com.velnoro.p3.platform.tidal.models.TidalAlbum
import com.velnoro.p3.platform.tidal.models.TidalJsonApiId
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.tidal.models.TidalTrackManifest
import kotlinx.serialization.json.Json

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val platformConfig: PlatformConfig,
    private val preferencesRepository: PreferencesRepository,
    private val json: Json,
    private val state: PlatformState,
    private val logger: Logger2
) : SearchProvider {

    private companion object

    /**
     * Starts false for every new instance.
     */
    private var authorized = false

    /**
     * Top-result searches take the same path as a full search, with type and query passed through
     * unchanged.
     */
    override suspend fun searchTopResults(type: SearchType, query: String): SearchResults {
        return search(type, query)
    }

    /** Fetches a Tidal album with its track metadata. */
    suspend fun getAlbum(id: String): TidalAlbum? {
        // Only the resource part of the album response is returned to callers; the country code is
        // fixed to "US" for every request.
        return runWithAuth { service ->
            service.getAlbum(countryCode = "US", id = id).resource
        }
    }

    /** Fetches the playback manifest of the given type for a track. */
    suspend fun getManifest(trackId: String, quality: TidalManifestType): TidalTrackManifest? {
        // The manifest type reaches the service as its serializedName, not the enum constant name,
        // and the country code is always "US", as for albums.
        return runWithAuth { service ->
            service.getManifest(countryCode = "US", id = trackId, manifestType = quality.serializedName)
        }
    }

    /**
     * A relationship reference together with its resolved resource (if any) and the
     * map of resources it was resolved from.
     */
    private data class RelationshipEntry(
        val ref: TidalJsonApiId,
        val resource: TidalJsonApiResource?,
        val resourceMap: Map<String, TidalJsonApiResource>
    )
}
