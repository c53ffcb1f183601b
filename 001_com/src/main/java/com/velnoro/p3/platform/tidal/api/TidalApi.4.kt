package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NetworkException
import com.velnoro.network.RetryPolicy
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalFavoriteTrackItem
import com.velnoro.p3.platform.tidal.models.TidalPlaylistTrackItem
import com.velnoro.p3.platform.tidal.models.TidalTrack
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlin.time.Instant

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: R,
    private val platformContext: RateLimiter,
    private val requestRunner: RetryPolicy,
    private val logger: Logger2
) : SearchProvider {
    private companion object {
        private const val TAG = "TidalApi"
    }

    private suspend inline fun <T> runRequest(idempotent: Boolean, crossinline block: suspend () -> T): T =
        requestRunner.execute("TidalApi") { block() }

    private fun addDefaultParameters(builder: HttpRequestBuilder, fullUrl: String, include: String) {
        // An unparsable URL gives null here, so all three defaults are added. Otherwise each
        // default is added only when the URL's query lacks it, so the caller's value wins and no
        // parameter is sent twice.
        val params = runCatching { Url(fullUrl).parameters }.getOrNull()
        if (params?.contains("countryCode") != true) {
            builder.parameter("countryCode", getOrCreateClientId())
        }
        if (params?.contains("include") != true) {
            builder.parameter("include", include)
        }
        if (params?.contains("page[limit]") != true) {
            builder.parameter("page[limit]", "50")
        }
    }

    private suspend fun fetchPlaylistTracks(
        accessToken: String,
        playlistId: String
    ): List<TidalPlaylistTrackItem> {
        val include = "items,items.artists,items.albums,items.albums.coverArt,items.usageRules"
        val relationships = fetchAllPages(playlistId, accessToken, include)
        val tracksById = hydrateTracks(accessToken, relationships)
        val dropped = relationships.mapNotNull { relationship ->
            // Only items that carry an itemId and resolve to a track are kept.
            relationship.ref.meta?.itemId?.let { itemId ->
                tracksById[relationship.ref.id]?.let { track ->
                    TidalPlaylistTrackItem(
                        track = track,
                        itemId = itemId,
                        addedAt = parseInstant(relationship.ref.meta.addedAt)
                    )
                }
            }
        }
        // An item with no itemId that is also unresolved is counted in both totals, so the logged
        // sum can exceed the number actually dropped.
        val itemIdMissing = relationships.count { it.ref.meta?.itemId == null }
        val unresolved = relationships.count { tracksById[it.ref.id] == null }
        if (itemIdMissing > 0 || unresolved > 0) {
            logger.warn(
                TAG,
                "Dropped $itemIdMissing item(s) with no itemId and $unresolved unhydrated track(s) of ${relationships.size}"
            )
        }
        // Losing some items only logs a warning. Losing every item of a non-empty list throws. An
        // empty playlist returns an empty list.
        if (relationships.isNotEmpty() && dropped.isEmpty()) {
            throw NetworkException("Resolved 0 of ${relationships.size} playlist items")
        }
        return dropped
    }

    private suspend fun fetchFavoriteTracks(
        accessToken: String,
        userId: String
    ): List<TidalFavoriteTrackItem> {
        val include = "items,items.artists,items.albums,items.albums.coverArt,items.usageRules"
        val relationships = fetchAllPages(userId, accessToken, include)
        val tracksById = hydrateTracks(accessToken, relationships)
        val redesigned = relationships.mapNotNull { relationship ->
            tracksById[relationship.ref.id]?.let { track ->
                TidalFavoriteTrackItem(
                    track = track,
                    addedAt = parseInstant(relationship.ref.meta?.addedAt)
                )
            }
        }
        val dropped = relationships.count { tracksById[it.ref.id] == null }
        if (dropped > 0) {
            logger.warn(
                TAG,
                "Dropped $dropped unhydrated favorite track(s) of ${relationships.size}"
            )
        }
        // As with playlists, only a total loss throws; partial loss is logged.
        if (relationships.isNotEmpty() && redesigned.isEmpty()) {
            throw NetworkException("Resolved 0 of ${relationships.size} favorite tracks")
        }
        return redesigned
    }

    private suspend fun hydrateTracks(
        callerId: String,
        entries: List<RelationshipEntry>
    ): Map<String, TidalTrack> {
        // If an id appears more than once, associate keeps the last entry's result, so a later
        // entry with no resource sends that id to the separate fetch.
        val redesigned = entries.associate { entry ->
            entry.ref.id to entry.resource?.let { parseTrack(it, entry.resourceMap) }
        }
        // Tracks not delivered through the include are fetched separately.
        val missingIds = redesigned.filter { it.value == null }.keys.distinct()
        val hydratedById = fetchTracks(callerId, missingIds).associateBy { it.id }
        // Ids found neither in the include nor by fetchTracks are left out of the map; callers
        // treat them as unresolved.
        return redesigned.mapNotNull { (id, track) ->
            (track ?: hydratedById[id])?.let { id to it }
        }.toMap()
    }

    private fun parseInstant(value: String?): Instant? {
        if (value == null) return null
        // A malformed timestamp becomes null instead of failing the whole item.
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    private fun joinArtistNames(track: TidalTrack): String? {
        // Returns null when no artist has a name; names are joined by one space, e.g. "A" and "B"
        // give "A B".
        val names = track.artists
            .mapNotNull { it.name }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" ")
        return names
    }

}
