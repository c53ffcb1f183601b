package com.velnoro.platform.auth

/**
 * An OAuth grant found by an [OAuthGrantProvider] for an [OAuthPlatform].
 * Only [refreshToken] may be null.
 */
data class DebugOAuthGrant(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtMillis: Long,
    val displayName: String,
)
