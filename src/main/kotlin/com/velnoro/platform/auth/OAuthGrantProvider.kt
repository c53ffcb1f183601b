package com.velnoro.platform.auth

/**
 * Provider of debug OAuth grants.
 */
fun interface OAuthGrantProvider {
    /**
     * Returns null when no grant is found for the platform.
     */
    fun findGrant(platform: OAuthPlatform): DebugOAuthGrant?
}
