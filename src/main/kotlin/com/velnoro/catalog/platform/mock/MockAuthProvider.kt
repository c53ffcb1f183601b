package com.velnoro.catalog.platform.mock

import com.velnoro.platform.auth.DebugOAuthGrant
import com.velnoro.platform.auth.OAuthGrantProvider
import com.velnoro.platform.auth.OAuthPlatform
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Hands out mock [DebugOAuthGrant]s for Spotify and SoundCloud while the mock toggle is on.
 *
 * **No-op in release.** [MockToggle.setEnabled] short-circuits on release, and
 * [MockToggle.enabledFlow] is a `StateFlow<Boolean>` initialized to `false` on
 * release, so `findGrant` returns null there: it returns null whenever
 * `enabledFlow.value` reads false.
 */
public class MockAuthProvider(
  private val toggle: MockToggle,
  private val clock: Clock,
) : OAuthGrantProvider {
  override fun findGrant(platform: OAuthPlatform): DebugOAuthGrant? {
    // The toggle is read on every call, so switching it off stops grants at once.
    if (!toggle.enabledFlow.value) return null
    // Each call builds a new grant whose expiry is the current clock reading plus tokenLifetime.
    val expiresAtMs = clock.now().plus(tokenLifetime).toEpochMilliseconds()
    return when (platform) {
      OAuthPlatform.Spotify -> DebugOAuthGrant(
        accessToken = "mock-spotify-access",
        refreshToken = "mock-spotify-refresh",
        expiresAtMillis = expiresAtMs,
        displayName = "QA Tester",
      )
      // The SoundCloud grant carries no refresh token.
      OAuthPlatform.SoundCloud -> DebugOAuthGrant(
        accessToken = "mock-soundcloud-access",
        refreshToken = null,
        expiresAtMillis = expiresAtMs,
        displayName = "QA Tester",
      )
      else -> null
    }
  }

  /**
   * 315,360,000 s = 3,650 days × 86,400 s; leap days are not counted.
   */
  private companion object {
    // Ten years.
    private val tokenLifetime = 315_360_000.toDuration(DurationUnit.SECONDS)
  }
}
