package com.velnoro.platform.auth

/**
 * Result of a refresh-token HTTP call.
 */
data class OAuthRefreshHttpResult(
    val status: OAuthGrantStatus,
    val body: String?,
)
