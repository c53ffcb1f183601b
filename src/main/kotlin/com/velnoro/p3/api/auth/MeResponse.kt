package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/** `/user/me`: the signed-in account's profile and tier. */
@Serializable
data class MeResponse(
    val userId: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val tier: UserTier,
    val accessCodeDisplay: String? = null,
    val username: String? = null,
    val usernameChangeable: Boolean = false,
)
