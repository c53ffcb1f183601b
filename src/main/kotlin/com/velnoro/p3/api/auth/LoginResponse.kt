/*
 * Login result: access token, its lifetime in seconds, user tier and account flags.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded.
 */
@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Long,
    val tokenType: String = "Bearer",
    val userId: String? = null,
    val tier: UserTier,
    val emailConfirmed: Boolean,
    val membershipPending: Boolean = false,
)
