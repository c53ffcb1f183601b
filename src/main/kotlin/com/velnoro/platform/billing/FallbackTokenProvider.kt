package com.velnoro.platform.billing

import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.MembershipPendingSession
import com.velnoro.platform.tangle.TokenSource

/**
 * A [TokenSource] that falls back to the pending
 * [MembershipPendingSession] when the delegate returns null.
 *
 * - [getAccessToken] returns the delegate's access token when one
 *   exists; otherwise the pending session's access token.
 * - [refreshAccessToken] refreshes through the delegate only when
 *   signed in; otherwise it clears the pending session.
 */
public class FallbackTokenProvider(
    private val delegate: TokenSource,
    private val authSession: AuthStateService,
) : TokenSource {
    /**
     * The delegate's token wins even when a pending session also holds one.
     */
    override suspend fun getAccessToken(): String? =
        delegate.getAccessToken()
            ?: authSession.pendingSession.value?.accessToken

    override suspend fun refreshAccessToken() {
        // Without a sign-in, the refresh skips the delegate. Clearing the pending session leaves
        // later reads with only the delegate's token.
        if (authSession.state.value is AuthState.SignedIn) {
            delegate.refreshAccessToken()
        } else {
            authSession.clearPendingSession()
        }
    }
}
