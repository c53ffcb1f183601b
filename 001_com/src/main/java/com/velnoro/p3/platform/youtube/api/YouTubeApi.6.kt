package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Logger
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchContext
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.youtube.parsing.VideoDescriptionParser
import com.velnoro.p3.platform.youtube.parsing.VideoTitleParser
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor is private so that create builds the URL builder and both parsers from the
 * shared client and scope.
 */
class YouTubeApi private constructor(
    private val networkClient: RetryingHttpClient,
    private val urlBuilder: UrlBuilder,
    private val responseParser: ResponseParser,
    private val plainResponseParser: PlainResponseParser,
    private val logger: Logger = Logger
) : SearchProvider {

    companion object {
        private const val TAG = "YouTubeApi"
        /**
         * Upper bound passed with each search request, so one search yields at most this many
         * matches.
         */
        private const val SEARCH_MAX_RESULTS = 10

        fun create(
            networkClient: RetryingHttpClient,
            httpClient: HttpClient,
            applicationScope: CoroutineScope,
            logger: Logger = Logger
        ): YouTubeApi = YouTubeApi(
            networkClient,
            UrlBuilder(logger),
            ResponseParser(httpClient, applicationScope),
            PlainResponseParser(httpClient, applicationScope),
            logger
        )
    }

    override suspend fun search(
        context: SearchContext,
        query: String
    ): ProviderSearchResponse {
        val response = fetchSearchResults(query, SEARCH_MAX_RESULTS)
        val searchMatches = response.mapNotNull { searchResult ->
            val id = searchResult.id.videoId
            val title = searchResult.snippet?.title
            val channel = searchResult.snippet?.channelTitle
            val description = searchResult.snippet?.description

            // Parse credits metadata from title/description/channel.
            val parsed = if (title != null && channel != null) {
                // Try description parsing first, then fall back to title and channel
                VideoDescriptionParser.parseDescriptionCredits(id, title, channel, description)
                    ?: VideoTitleParser.parseTitleAndChannel(id, title, channel)
            } else null
            
            val url = "https://www.youtube.com/watch?v=$id"
            val thumbnail = searchResult.snippet?.thumbnails?.bestUrl

            SearchMatch.YouTubeMatch(
                youtubeUrl = url,
                artworkUrl = thumbnail,
                matchInfo = SearchMatch.MatchInfo(
                    trackName = parsed?.trackName ?: title,
                    artistName = parsed?.artist ?: channel,
                    null,
                    parsed?.albumTitle
                )
            )
        }

        return ProviderSearchResponse(searchMatches)
    }

    suspend fun getVideoDuration(videoId: String): Int? {
        return execute { token ->
            try {
                val videos = fetchItemsFor(listOf(videoId), token)
                // Only the first returned item is read; a missing item, contentDetails or duration
                // all give null.
                videos.firstOrNull()?.contentDetails?.duration?.let {
                    YouTubeDurationParser.parseDuration(it)
                }
            } catch (e: Exception) {
                // Only exceptions that rethrowFailure lets through reach the log below, and they
                // make the duration null instead of propagating.
                rethrowFailure(e)
                logger.error(
                    tag = TAG,
                    message = "Error getting duration for video $videoId: ${e.message}",
                    throwable = e
                )
                null
            }
        }
    }

    private suspend fun fetchSearchResults(query: String, maxResults: Int): List<YouTubeSearchResult> =
        execute(SearchVideos(query, maxResults, this))

}
