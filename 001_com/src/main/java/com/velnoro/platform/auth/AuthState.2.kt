package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.UserTier

/**
 * AuthStateService starts at Loading and never returns to it.
 */
sealed class AuthState {
    data object Loading : AuthState()
    data object SignedOut : AuthState()
    data class SignedIn(
        val userId: String,
        val email: String?,
        val displayName: String?,
        val avatarUrl: String?,
        val tier: UserTier,
        val accessToken: String,
        val refreshToken: String,
        val accessCodeDisplay: String?,
        val username: String?,
        val usernameChangeable: Boolean,
    ) : AuthState()

    /**
     * emailConfirmed flips to true once, through acknowledgeConfirmation.
     */
    data class AwaitingConfirmation(
        val email: String,
        val emailConfirmed: Boolean = false,
    ) : AuthState()
}
