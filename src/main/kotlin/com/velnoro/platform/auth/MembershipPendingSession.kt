package com.velnoro.platform.auth

/**
 * Session of a user whose access token carries `membership_pending=true`.
 */
data class MembershipPendingSession(
    val userId: String,
    val email: String?,
    val accessToken: String,
)
