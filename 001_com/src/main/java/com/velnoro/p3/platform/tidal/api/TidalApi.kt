package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.network.RetryPolicy
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.LocaleRegion
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.RegionResolver
import com.velnoro.platform.spotify.api.AuthApiUtils
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val tokenStore: TidalAuthManager,
    private val settings: SourceRepository,
    private val preferences: PreferencesRepository,
    private val json: Json,
    private val platformContext: RateLimiter,
    private val requestRunner: RetryPolicy,
    private val logger: Logger2 = Logger2.getInstance(),
) : SearchProvider {

    override val sourceType: SourceType = SourceType.Tidal

    /** Set once the account country load has been attempted. */
    private var countryLoaded = false

    override suspend fun isAvailable(): Boolean {
        if (tokenStore.state.value !is AuthState.Authenticated) return false
        val tidalSources = settings.getByType(SourceType.Tidal)
        // An empty source list yields false.
        return tidalSources.any { it.status == SourceStatus.Active }
    }

    private fun getOrCreateClientId(): String {
        val existing = preferences.getTidalRegion()
        // A stored value goes through regionFromTag on every read. A default is stored only when
        // nothing usable is saved.
        if (!existing.isNullOrBlank()) return RegionResolver.regionFromTag(existing)
        val tag = RegionResolver.regionFromTag(LocaleRegion.defaultRegion())
        preferences.setTidalRegion(tag)
        return tag
    }

    /**
     * Loads the account country once through [getCurrentUser].
     * Best-effort: a failure is logged and otherwise ignored.
     */
    suspend fun loadAccountCountry() {
        if (countryLoaded) return
        // The flag is set before the call, so a failed load is never retried and a caller arriving
        // during the load returns at once.
        countryLoaded = true
        runCatching { getCurrentUser() }
            .onFailure {
                // runCatching also catches coroutine cancellation, so it is rethrown here rather
                // than logged and swallowed.
                if (it is CancellationException) throw it
                logger.warn("TidalApi", "Couldn't read the TIDAL account country: ${it.message}")
            }
    }

    private suspend fun <T> runWithAuth(block: suspend (String) -> T): T {
        var state = tokenStore.state.value
        if (state !is AuthState.Authenticated) {
            throw IllegalStateException("User not authenticated")
        }

        // Refresh ahead of time when the token expires within a minute.
        if (state.expiresAt < AuthApiUtils.nowMillis() + 60_000) {
            val refreshToken = state.refreshToken
            if (refreshToken != null) {
                tokenStore.refreshToken(refreshToken)
                state = tokenStore.state.value
                if (state !is AuthState.Authenticated) {
                    throw UnauthorizedException("Authentication lost after token refresh")
                }
            }
        }

        // A val is needed because the lambda below cannot use a smart cast on the reassigned var.
        val currentState: AuthState.Authenticated = state

        return try {
            requestRunner.execute("TidalApi") {
                platformContext.throttle {
                    block(currentState.accessToken)
                }
            }
        } catch (e: UnauthorizedException) {
            // The state is read again because a refresh elsewhere may have replaced the token
            // after this request started.
            val postFailureState = tokenStore.state.value
            val refreshToken = (postFailureState as? AuthState.Authenticated)?.refreshToken
            if (refreshToken != null) {
                tokenStore.refreshToken(refreshToken)
                val refreshedState = tokenStore.state.value
                if (refreshedState is AuthState.Authenticated) {
                    // Only one retry is made: an UnauthorizedException from this call propagates
                    // to the caller.
                    requestRunner.execute("TidalApi") {
                        platformContext.throttle {
                            block(refreshedState.accessToken)
                        }
                    }
                } else {
                    throw e
                }
            } else {
                throw e
            }
        }
    }

    private fun addAuthHeaders(
        accessToken: String,
        builder: HttpRequestBuilder,
    ) {
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("Accept", "application/vnd.api+json")
        builder.header("Content-Type", "application/vnd.api+json")
    }

    private companion object
}
