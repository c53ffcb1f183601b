package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.UserTier

/**
 * AuthStateService starts at Loading and never returns to it.
 */
sealed class AuthState {
    data object SignedOut : AuthState()
    data object Loading : AuthState()
    /**
     * Fields after refreshToken have defaults, so callers may leave them out. The generated equals
     * and toString cover every field, both tokens included.
     */
    data class SignedIn(
        val userId: String,
        val email: String?,
        val displayName: String?,
        val avatarUrl: String?,
        val tier: UserTier,
        val accessToken: String,
        val refreshToken: String,
        val accessCodeDisplay: String? = null,
        val username: String? = null,
        val usernameChangeable: Boolean = false,
    ) : AuthState()

    /**
     * Registration accepted and waiting for the e-mail to be confirmed;
     * [emailConfirmed] tells whether that has happened.
     * emailConfirmed flips to true once, through acknowledgeConfirmation.
     */
    data class AwaitingConfirmation(
        val email: String,
        val emailConfirmed: Boolean = false,
    ) : AuthState()
}
