/*
 * Runs an Apple Music catalog search for one storefront, term, type list and limit, fetching raw
 * JSON inside the platform's rate limiter and decoding it into a list document. Songs parsed from
 * the results become search matches. When no songs come back and albums were requested, tracks
 * from up to three of the found albums are used instead. Exceptions that rethrowFailure does not
 * throw again are logged and produce an empty response.
 */
package com.velnoro.music.platform

import com.velnoro.network.rethrowFailure
import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument
import io.ktor.client.request.parameter

internal class CatalogSearchLambda(
    private val storefront: String,
    private val platform: AppleMusicPlatform,
    private val types: String,
    private val term: String,
    private val limit: Int,
) {
    suspend fun searchCatalog(userToken: String): ProviderSearchResponse =
        try {
            val path = "https://api.music.apple.com/v1/catalog/$storefront/search"

            val (list, raw) =
                platform.retryExecutor.withRateLimit {
                    platform.client.fetchRawJson(
                        path,
                        {
                            platform.applyHeaders(userToken, this)
                            parameter("term", term)
                            parameter("types", types)
                            parameter("limit", limit.toString())
                        },
                        3,
                        true,
                    ).let { j -> platform.client.json.decodeFromString<AppleMusicListDocument>(j) to j }
                }

            val candidates = platform.parseSearchResults(list)
            val songs =
                candidates?.songs?.data?.mapNotNull { platform.parseSong(it) }
                    ?: emptyList()

            // With no songs but albums requested, fetch the tracks of the first albums instead.
            val fromAlbums =
                if (songs.isEmpty() && types.contains("albums")) {
                    // Capped at three albums to bound the extra track requests; an album whose
                    // track fetch fails is dropped by runCatching instead of failing the whole
                    // search.
                    val albums = (candidates?.albums?.data ?: emptyList()).take(3)
                    albums.mapNotNull { album ->
                        runCatching { platform.getAlbumTracks(album.id, storefront) }
                            .getOrNull()
                    }.flatten()
                } else {
                    emptyList()
                }

            // distinctBy keeps the first occurrence, so direct song hits win over album tracks
            // with the same catalogId: songs [a, b] plus album tracks [b, c] give [a, b, c].
            val merged =
                (songs + fromAlbums)
                    .distinctBy { it.catalogId }

            val matches = merged.map(MusicMatchMapper::toSearchMatch)
            ProviderSearchResponse(candidates = matches)
        } catch (e: Exception) {
            e.rethrowFailure()
            platform.settings.error("AppleMusicApi", "Catalog search failed: ${e.message}", e)
            ProviderSearchResponse()
        }
}
