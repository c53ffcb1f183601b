package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

internal class SoundcloudSource(
    private val apiClient: RetryingHttpClient,
    private val logger: LoggerStrategy,
) {

    class MeFetcher(
        private val authState: AuthState,
        private val source: SoundcloudSource
    ) {

        /** Loads the signed-in user's profile; logs and returns null when the request fails. */
        suspend fun fetch(): SoundcloudMe? {
            // The cast is outside the try, so an authState that is not Authenticated throws
            // ClassCastException to the caller instead of returning null.
            val accessToken = (authState as AuthState.Authenticated).accessToken
            return try {
                source.apiClient.fetchWithRetry<SoundcloudMe?>(
                    url = "https://api.soundcloud.com/me",
                    buildRequest = AuthHeaderSetter(accessToken),
                )
            } catch (exception: Exception) {
                // Runs before logging, so any exception this rethrows skips both the log and the
                // null result.
                rethrowFailure(exception)
                source.logger.error(
                    "SoundcloudApi",
                    "Error getting user: ${exception.message}",
                    exception
                )
                null
            }
        }
    }

    /**
     * Implements the function type so an instance can be passed directly as buildRequest.
     */
    private class AuthHeaderSetter(private val accessToken: String) :
        (HttpRequestBuilder) -> Unit {
        override fun invoke(builder: HttpRequestBuilder) {
            builder.header("Authorization", "OAuth $accessToken")
        }
    }
}
