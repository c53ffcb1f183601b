package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.CountryCodes
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NetworkException
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isNonRetryable
import com.velnoro.network.rethrowFailure
import com.velnoro.network.toException
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalUser
import com.velnoro.p3.platform.tidal.models.TidalUserAttributes
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: Settings,
    private val preferences: PreferencesRepository,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val logger: Logger2,
    private val sourceType: SourceType
) : SearchProvider {
    /**
     * Only ever set to true below, once Tidal has reported a country; never cleared here.
     */
    private var isReady: Boolean = false

    /**
     * Fetches the signed-in user and stores their id, full name and any reported country in
     * settings.
     */
    suspend fun getCurrentUser(): TidalUser {
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/users/me"

            try {
                // Three attempts in total, so at most two waits between them.
                val maxAttempts = 3
                var lastError: Exception? = null
                var parsed: TidalJsonApiDocument<TidalJsonApiResource>? = null

                // Retryable statuses and transient errors back off; rate limits wait as the server asks.
                for (attempt in 0 until maxAttempts) {
                    try {
                        val response = httpClient.getClient().request(url) {
                            applyAuthHeaders(accessToken, this)
                            parameter("countryCode", resolveCountryCode())
                        }

                        if (!response.status.isSuccess()) {
                            // A failed body read becomes a placeholder so the warning still
                            // reports the status.
                            val errBody = try {
                                response.bodyAsText()
                            } catch (_: Throwable) {
                                "<failed to read body>"
                            }
                            httpClient.config.warn(tag = "FetchWithRetry") {
                                "attempt $attempt: $url returned ${response.status}: $errBody"
                            }
                            val shouldRetry = httpClient.checkStatus(
                                response.status,
                                url,
                                response.headers[HttpHeaders.RetryAfter]
                            )
                            if (shouldRetry) {
                                delay(httpClient.backoffDelay(attempt))
                                continue
                            }
                        }

                        val rawContent = response.bodyAsText()
                        parsed = httpClient.json.decodeFromString<TidalJsonApiDocument<TidalJsonApiResource>>(rawContent)
                        break
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown first so the generic catch below never retries
                        // or wraps it.
                        throw e
                    } catch (e: Throwable) {
                        val error = e.toException()

                        // Non-retryable errors leave at once without using the remaining attempts.
                        if (error.isNonRetryable) throw error

                        if (error is RateLimitedException) {
                            lastError = error
                            // A rate limit on the final attempt is thrown instead of waiting with
                            // no attempt left.
                            if (attempt != maxAttempts - 1) {
                                delay(error.retryAfterMs)
                                continue
                            }
                            throw error
                        }

                        httpClient.config.warn(tag = "FetchWithRetry") { "attempt $attempt: ${error.message}" }
                        lastError = error
                        if (attempt == maxAttempts - 1) throw error
                        delay(httpClient.backoffDelay(attempt))
                    }
                }

                // Parsed is still null only when the last attempt ended on a retryable status;
                // lastError may then come from an earlier attempt or be null, giving the generic
                // message.
                val document = parsed
                    ?: throw (lastError ?: Exception("Request failed after $maxAttempts attempts"))

                val included = buildResourceMap(listOf(document.data), document.included)
                // Falls back to the primary resource when it cannot be resolved against the
                // included ones.
                val dataResource = document.data.resolveResource(includedMap = included) ?: document.data

                val attrsJson = dataResource.attributes ?: throw NetworkException("Missing user attributes")
                val attrs = try {
                    json.decodeFromJsonElement<TidalUserAttributes>(attrsJson)
                } catch (_: Throwable) {
                    // Callers see a NetworkException here, not the decoder's own error.
                    throw NetworkException("Unreadable user attributes")
                }

                // For example, "Ana" and " " give "Ana"; two null or blank names give null.
                val fullName = listOfNotNull(attrs.firstName, attrs.lastName)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .takeIf { it.isNotBlank() }

                // Store the account's country when Tidal reports one.
                val countryCode = attrs.country
                    ?.takeIf { it.isNotBlank() }
                    ?.let { CountryCodes.normalize(it) }
                // A missing country leaves any earlier stored code in place.
                if (countryCode != null) settings.saveCountryCode(countryCode)
                isReady = isReady || countryCode != null

                val user = TidalUser(
                    id = dataResource.id,
                    username = attrs.username,
                    fullName = fullName,
                    countryCode = countryCode ?: resolveCountryCode()
                )

                settings.saveUserId(user.id)
                user.fullName?.let { settings.saveFullName(it) }

                user
            } catch (e: Exception) {
                // Whatever rethrowFailure lets through is logged and wrapped, keeping the original
                // as the cause.
                rethrowFailure(e)
                logger.error("TidalApi", "Error getting current user: ${e.message}", e)
                throw Exception("Failed to get current user: ${e.message}", e)
            }
        }
    }

    private companion object
}
