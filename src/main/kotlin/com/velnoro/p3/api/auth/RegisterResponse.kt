package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/**
 * Result of an account registration. Token, expiry, tier and confirmation
 * fields are optional and may be absent from the response.
 */
@Serializable
data class RegisterResponse(
    val userId: String,
    val email: String,
    val message: String,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresInSeconds: Long? = null,
    val tokenType: String = "Bearer",
    val tier: UserTier? = null,
    val emailConfirmed: Boolean? = null,
    val accessPendingConfirmation: Boolean? = null,
)
