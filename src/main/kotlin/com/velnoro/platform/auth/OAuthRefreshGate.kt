package com.velnoro.platform.auth

/**
 * Decides whether a runtime token refresh is permitted. Both conditions must hold:
 *  1. [AuthFeatureFlags.enabled] is true.
 *  2. The platform's `isRefreshable` check is true.
 */
object OAuthRefreshGate {
    /**
     * Reads the global flag at call time, so the answer follows its current value.
     */
    fun isRefreshAllowed(platform: OAuthPlatform): Boolean =
        isRefreshAllowed(platform, AuthFeatureFlags.enabled)

    /**
     * Takes the flag as a parameter instead of reading AuthFeatureFlags directly.
     */
    internal fun isRefreshAllowed(platform: OAuthPlatform, featureFlagEnabled: Boolean): Boolean =
        featureFlagEnabled && isRefreshable(platform)
}
