package com.velnoro.platform.auth

import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

/**
 * True if [error] indicates a 401 from the backend.
 *
 * Checks the status of a [ResponseException] first, then falls back to looking for
 * "but was 401" in the error message.
 */
public fun isUnauthorized(error: Throwable): Boolean {
    val status = (error as? ResponseException)?.response?.status
    if (status == HttpStatusCode.Unauthorized) return true
    // Fallback for errors that aren't a ResponseException, matching message text such as "but was
    // 401".
    return error.message?.contains("but was ${HttpStatusCode.Unauthorized.value}") == true
}

/**
 * If [error] is an [isUnauthorized] error, force-refresh the token via
 * [TokenSource.refreshAccessToken].
 *
 * @param tokenSource used to force-refresh the cached token
 * @return true if the token was refreshed, false for any other error
 */
public suspend fun refreshIfUnauthorized(
    error: Throwable,
    tokenSource: TokenSource,
): Boolean {
    if (!isUnauthorized(error)) return false
    // Any exception from refreshAccessToken propagates to the caller instead of producing false.
    tokenSource.refreshAccessToken()
    return true
}
