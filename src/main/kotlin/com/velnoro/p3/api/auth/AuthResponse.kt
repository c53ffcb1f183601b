/*
 * Serializable authentication result carrying tokens, their lifetime in seconds and the user's
 * tier.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the others are required.
 */
@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Long,
    val tokenType: String = "Bearer",
    val userId: String? = null,
    val tier: UserTier,
    val membershipPending: Boolean = false
)
