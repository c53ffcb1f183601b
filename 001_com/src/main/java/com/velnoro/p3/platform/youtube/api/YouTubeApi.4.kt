package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.SearchProvider
import com.velnoro.platform.spotify.api.AuthApiUtils

/**
 * SearchProvider for YouTube that calls the API only with a token from YouTubeAuthApi.
 */
class YouTubeApi(
  private val networkClient: RetryingHttpClient,
  private val auth: YouTubeAuthApi,
  private val settings: SourceRepository,
  private val logger: Logger2 = Logger2.create(),
) : SearchProvider {
  override fun getSourceType(): SourceType = SourceType.YouTube

  override suspend fun isAvailable(): Boolean {
    if (auth.state.value !is AuthState.Authenticated) return false
    val youtubeSource = settings.getByType(SourceType.YouTube)
    // Available only when authenticated and at least one YouTube source is Active; no sources
    // means false.
    return youtubeSource.any { it.status == SourceStatus.Active }
  }

  // Runs the block with the access token, refreshing it first when it expires within a minute,
  // and once more after an UnauthorizedException before retrying the block.
  private suspend fun <T> execute(block: suspend (String) -> T): T {
    val authState = auth.state.value
    if (authState !is AuthState.Authenticated) {
      throw IllegalStateException("User not authenticated")
    }
    var token = authState.accessToken

    // Without a refresh token, a near-expiry token is still used as is.
    if (authState.expiresAt < AuthApiUtils.nowMillis() + 60_000 && authState.refreshToken != null) {
      auth.refreshToken(authState.refreshToken!!)
      // The new token is read back from auth.state; losing authentication here aborts before the
      // block runs.
      val refreshedState = auth.state.value
      if (refreshedState !is AuthState.Authenticated) {
        throw UnauthorizedException("Authentication lost after token refresh")
      }
      token = refreshedState.accessToken
    }

    return try {
      block(token)
    } catch (e: UnauthorizedException) {
      val currentState = auth.state.value
      if (currentState !is AuthState.Authenticated || currentState.refreshToken == null) {
        throw e
      }
      auth.refreshToken(currentState.refreshToken!!)
      val refreshedState = auth.state.value
      if (refreshedState is AuthState.Authenticated) {
        // The block runs at most twice; a second UnauthorizedException propagates.
        block(refreshedState.accessToken)
      } else {
        throw e
      }
    }
  }

  companion object
}
