package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.UserSettings
import com.velnoro.p3.errors.ErrorRecorder
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.request.headers

/**
 * YouTube Data API v3 implementation.
 */
class YouTubeApi(
    private val settings: UserSettings,
    private val logger: Logger2,
    private val errorRecorder: ErrorRecorder,
    private val sourceType: SourceType,
    private val httpClient: RetryingHttpClient
) : SearchProvider {
    companion object {
        private const val TAG = "YouTubeApi"
    }

    private var oauthToken: String? = null

    suspend fun getChannel(): Channel? {
        return execute { token ->
            try {
                // Retries, reads the body and decodes it inside the client's retry loop
                val channelResponse = httpClient.fetchWithRetry<ChannelListResponse>("https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true") {
                    headers {
                        append("Authorization", "Bearer $token")
                    }
                }
                // Only the first listed channel is used, and the result is null when the response
                // lists none.
                channelResponse.items.firstOrNull()
            } catch (e: Exception) {
                // This runs before logging, so anything it rethrows skips both the log and the
                // wrapping below.
                rethrowFailure(e)
                logger.errorWithThrowable(TAG, "Error getting current user channel: ${e.message}", e)
                // Other failures are rethrown wrapped, with the original exception kept as the
                // cause.
                throw Exception("Failed to get current user channel: ${e.message}", e)
            }
        }
    }

    /**
     * Runs a YouTube API call with the current OAuth token.
     */
    private suspend fun <T> execute(block: suspend (token: String) -> T): T {
        // The token is read from settings only while none is cached. Once stored, every later call
        // from this instance reuses it.
        val token = oauthToken ?: settings.getYouTubeOAuthToken.invoke().also { oauthToken = it }

        return block(token)
    }

}
