package com.velnoro.music.platform

import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class AppleMusicPlatform(private val config: AppleMusicConfig) {

    constructor(
        developerToken: String,
        clientVersion: String,
        prefixStationSearch: Boolean = true,
        logger: Logger = Logger.NONE,
    ) : this(
        AppleMusicConfig(
            developerToken = developerToken,
            clientVersion = clientVersion,
            prefixStationSearch = prefixStationSearch,
            logger = logger,
        )
    )

    /**
     * Built on first request, not when the platform is constructed.
     */
    private val client by lazy {
        createHttpClient(
            json = config.json,
            retryConfig = config.httpClientRetryConfig,
            timeouts = config.timeouts,
            logger = config.logger,
            engine = config.engine,
        )
    }

    private fun HttpRequestBuilder.applyAuthHeaders(storefront: String) {
        headers {
            append(HttpHeaders.Authorization, "Bearer ${config.developerToken}")
            append("Origin", "https://music.apple.com")
            append("X-Apple-Client-Application", "music-react")
            append("X-Apple-Client-Version", config.clientVersion)
            append("X-Apple-Device-Type", "web")
            // Storefront "us" gives the locale "us-en".
            append("X-Apple-Locale", "$storefront-en")
        }
    }

    private fun HttpRequestBuilder.applyUserHeaders(storefront: String, userToken: String) {
        headers {
            append(HttpHeaders.Authorization, "Bearer ${config.developerToken}")
            append("Cookie", "media-user-token=$userToken")
            append("Origin", "https://music.apple.com")
            append("X-Apple-Client-Application", "music-react")
            append("X-Apple-Client-Version", config.clientVersion)
            append("X-Apple-Device-Type", "web")
            append("X-Apple-Locale", "$storefront-en")
        }
    }

    private suspend fun fetchWithRetry(url: String, userToken: String?, storefront: String): AppleMusicListDocument {
        var lastException: Exception? = null
        val maxRetries = 3
        val enableRetries = true

        repeat(maxRetries) { attempt ->
            try {
                val statement = client.httpClient.prepareRequest(url) {
                    // A user token adds the media-user-token cookie; without one, only the
                    // developer token is sent.
                    if (userToken != null) applyUserHeaders(storefront, userToken)
                    else applyAuthHeaders(storefront)
                }
                val response = statement.execute()

                if (!response.status.isSuccess()) {
                    // A failure to read the error body is swallowed so that logging never replaces
                    // the HTTP failure.
                    val errorBody = try { response.bodyAsText() } catch (_: Throwable) { "<failed to read body>" }
                    client.logger.log("FetchWithRetry") {
                        "Request failed: attempt=$attempt, status=${response.status}, url=$url, body=$errorBody"
                    }

                    val retryAfter = response.headers["Retry-After"]
                    // When checkStatus returns true, this attempt is abandoned and retried after
                    // backoff. Otherwise the body is decoded below like a successful one.
                    if (client.checkStatus(response.status, url, retryAfter)) {
                        delay(client.backoffDelay(attempt))
                        return@repeat
                    }
                }
                val json = response.bodyAsText()
                return client.json.decodeFromString<AppleMusicListDocument>(json)
            } catch (e: Throwable) {
                // Cancellation is rethrown untouched so a cancelled coroutine stops here instead
                // of being logged and retried.
                if (e is CancellationException) throw e
                val ourException = e.toException()
                if (ourException.isRetryable()) throw ourException
                if (ourException is RateLimitedException) {
                    lastException = ourException
                    // On the last attempt (attempt 2) the rate-limit error is thrown instead of
                    // waiting again.
                    if (!enableRetries || attempt == maxRetries - 1) throw ourException
                    // Waits the server-supplied retryAfterMs rather than the client's backoff.
                    delay(ourException.retryAfterMs)
                    return@repeat
                }
                client.logger.log("FetchWithRetry") {
                    "Request failed: attempt=$attempt, error=$ourException, " +
                        "errorType=${ourException::class.simpleName}"
                }
                lastException = ourException

                if (attempt == maxRetries - 1) throw ourException

                val delayTime = client.backoffDelay(attempt)
                delay(delayTime)
            }
        }
        // Reached only when the final attempt ended through the checkStatus retry path.
        // lastException then holds an earlier attempt's error, or is null if every attempt took
        // that path.
        throw lastException ?: Exception("Request failed after $maxRetries attempts")
    }
}
