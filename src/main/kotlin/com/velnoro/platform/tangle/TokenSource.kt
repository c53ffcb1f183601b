package com.velnoro.platform.tangle

/**
 * getAccessToken may return null, so callers must handle a missing token.
 */
interface TokenSource {
    /** Current access token. */
    suspend fun getAccessToken(): String?

    /** Force a token refresh. */
    suspend fun refreshAccessToken()
}
