package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import com.velnoro.platform.spotify.api.AuthApiUtils.nowMillis

open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val authStore: SpotifyAuthManager,
    private val repository: SourceRepository,
    private val json: Json,
    private val logger: Logger2 = Logger2.create(),
    private val config: RateLimiter2 = RateLimiter2(
        maxRequests = 20,
        timeWindow = 30.seconds,
    ),
    private val clock: Clock = Clock.System,
): SearchProvider {

    override val sourceType = SourceType.Spotify

    /// ----- Cache Entries
    private class CachedTracks(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long
    )

    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )

    /**
     * Requires both an authenticated state and at least one Active Spotify source.
     */
    override suspend fun isAvailable(): Boolean {
        if (authStore.state.value !is AuthState.Authenticated) return false
        val source = (repository.getByType(SourceType.Spotify)).find { it.status == SourceStatus.Active }
        return source != null
    }

    private suspend fun <T> withFreshToken(action: suspend (String) -> T): T {
        var currentState = authStore.state.value
        if (currentState !is AuthState.Authenticated) {
            throw IllegalStateException("User not authenticated")
        }
        // Refreshes when the token expires within 60 seconds. For example, expiresAt = now +
        // 45_000 triggers a refresh, while now + 90_000 does not.
        val needsRefresh = currentState.expiresAt < nowMillis() + 60_000L
        if (needsRefresh) {
            val refreshToken = currentState.refreshToken
            // Without a refresh token, the action still runs with the old, possibly expiring,
            // token.
            if (refreshToken != null) {
                authStore.refreshToken(refreshToken)
                // The state is only re-read when a refresh actually ran
                currentState = authStore.state.value
                if (currentState !is AuthState.Authenticated) {
                    throw UnauthorizedException("Authentication lost after token refresh")
                }
            }
        }
        return try {
            action(currentState.accessToken)
        } catch (e: UnauthorizedException) {
            val stateAfterFail = authStore.state.value
            // If auth was lost or there is no refresh token, the original error is rethrown
            // unchanged.
            if (stateAfterFail !is AuthState.Authenticated) throw e
            val refreshToken = stateAfterFail.refreshToken ?: throw e
            authStore.refreshToken(refreshToken)
            val finalState = authStore.state.value
            if (finalState is AuthState.Authenticated) {
                action(finalState.accessToken)
            } else {
                throw e
            }
        }
    }

    private suspend fun <T> retryWhenRateLimited(
        maxAttempts: Int = 10,
        block: suspend () -> T
    ): T {
        var lastError: RateLimitedException? = null
        repeat(maxAttempts) {
            try {
                // Any exception other than RateLimitedException ends the loop at once.
                return config.withRateLimit{ block() }
            } catch (e: RateLimitedException) {
                lastError = e
                // For example, retryAfterMs = 2_000 passes now + 2 s to the limiter before the
                // next attempt.
                val startAt = clock.now().toEpochMilliseconds() + e.retryAfterMs
                config.updateLatestTimestamp(startAt)
            }
        }
        // lastError is only null when maxAttempts is zero or less, so the generic exception covers
        // just that case.
        throw lastError
            ?: Exception("Rate limited after $maxAttempts attempts")
    }

    /// ---- User
    private var cachedUser: Pair<String, SpotifyUser>? = null
    private val trackCache = mutableMapOf<String, CachedTracks>()
    private val cacheMutex = Mutex()
    @Volatile
    private var isLoading: Boolean = false

    private fun currentUserKey(): String? {
        val auth = authStore.state.value as? AuthState.Authenticated ?: return null
        return auth.refreshToken ?: auth.accessToken
    }

    private suspend fun getCurrentUser2(): SpotifyUser {
        val cached = cachedUser
        val userKey = currentUserKey()
        // When not authenticated, userKey is null and never matches, so the cache is bypassed.
        if (cached != null && cached.first == userKey) {
            return cached.second
        }
        return getCurrentUser()
    }
}
