package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.SpotifyRepository
import com.velnoro.p3.logging.AppLogger
import com.velnoro.network.ApiHttpClient
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.TrackSearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyApiTrack
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlin.jvm.Volatile

open class SpotifyApi(
    private val httpClient: ApiHttpClient,
    private val repository: SpotifyRepository,
    private val logger: AppLogger,
    private val rateLimiter: RateLimiter,
) : TrackSearchProvider {

    // A cached page of tracks, with the total, whether more follow and when it was read.
    private class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    private val pageCache = mutableMapOf<String, CacheEntry>()
    /**
     * kotlinx Mutex is not reentrant, so locking it again from a coroutine that already holds it
     * suspends forever.
     */
    private val mutex = Mutex()
    /**
     * Volatile makes writes visible across threads, but a check followed by a set on it is still
     * not atomic.
     */
    @Volatile private var authorized = false
    private var cachedUser: Pair<String, SpotifyUser>? = null

    // One fetched page: its items, how many the page listed, the next-page link and the total.
    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?,
    )

    @Serializable
    private data class SpotifySearchTrackResponse(val tracks: SpotifyPagingObject<SpotifyApiTrack>)
}
