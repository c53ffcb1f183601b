/*
 * Holds the result of polling a magic-link sign-in: a status, plus tokens, user id and expiry when
 * present.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode replies that omit the token, user or membership
 * fields.
 */
@Serializable
data class MagicLinkPollResponse(
    val status: MagicLinkPollStatus,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userId: String? = null,
    val expiresInSeconds: Long? = null,
    val membershipPending: Boolean = false,
)
