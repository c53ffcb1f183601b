/*
 * Holds the app's authentication state as a StateFlow. It is seeded from SessionStore at
 * construction, and the public methods then move it between Loading, SignedOut,
 * AwaitingConfirmation and SignedIn. Tokens whose membership_pending claim reads "true" never
 * reach SignedIn or storage. Instead they are parked in pendingSession until
 * resumeFromPendingSession supplies non-pending tokens or clearPendingSession drops them. Changes
 * to stored fields go through tokenStore.saveSession, and signOut runs the registered listeners
 * before it clears storage.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthStateService(
    private val tokenStore: SessionStore,
    private val logger: Logger2,
) {
    /**
     * Starts as Loading, but init replaces it before the constructor returns, because every branch
     * of restoreState sets a settled state.
     */
    private val mutableState = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = mutableState.asStateFlow()

    /**
     * Listeners notified with the current access token before sign-out clears credentials.
     */
    private val signOutListeners = mutableListOf<(String?) -> Unit>()

    private val mutablePendingSession = MutableStateFlow<MembershipPendingSession?>(null)

    /**
     * Non-null when freshly authenticated but membership not yet active (`membership_pending=true`).
     */
    val pendingSession = mutablePendingSession.asStateFlow()

    init {
        restoreState()
    }

    private fun restoreState() {
        val accessToken = tokenStore.accessToken
        val refreshToken = tokenStore.refreshToken
        val userId = tokenStore.userId
        when {
            // The pending check comes first, so a stored pending token is wiped even when the
            // refresh token and user id are also present.
            accessToken != null && JwtClaimReader.isMembershipPending(accessToken) -> {
                // Pending sessions are not kept in storage; sign out
                tokenStore.clearSession()
                mutableState.value = AuthState.SignedOut
            }
            // All three stored values must be present. Profile fields start null and are filled
            // later by updateProfile.
            accessToken != null && refreshToken != null && userId != null -> {
                mutableState.value = AuthState.SignedIn(
                    userId = userId,
                    email = tokenStore.email,
                    displayName = null,
                    avatarUrl = null,
                    tier = parseTier(accessToken),
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    accessCodeDisplay = null,
                    username = null,
                    usernameChangeable = false,
                )
            }
            else -> {
                mutableState.value = AuthState.SignedOut
            }
        }
    }

    /** Moves to the state of awaiting email confirmation. */
    fun markAwaitingConfirmation(email: String) {
        mutableState.value = AuthState.AwaitingConfirmation(email = email)
    }

    /** Marks the awaited email confirmation as confirmed. */
    fun acknowledgeConfirmation() {
        val current = mutableState.value
        // Flips only once. Calling it again, or when not awaiting confirmation, does nothing.
        if (current is AuthState.AwaitingConfirmation && !current.emailConfirmed) {
            mutableState.value = current.copy(emailConfirmed = true)
        }
    }

    fun onSignedIn(
        userId: String,
        email: String?,
        accessToken: String,
        refreshToken: String,
        tier: UserTier? = null,
    ) {
        // If the user is authenticated but membership not yet active, hold in pending state
        // rather than transitioning to SignedIn.
        if (JwtClaimReader.isMembershipPending(accessToken)) {
            // The refresh token is not kept and nothing is written to tokenStore, so a pending
            // session does not survive a restart through restoreState.
            mutablePendingSession.value = MembershipPendingSession(
                userId = userId,
                email = email,
                accessToken = accessToken,
            )
            // If we were in Loading or AwaitingConfirmation, settle to SignedOut.
            if (mutableState.value is AuthState.Loading || mutableState.value is AuthState.AwaitingConfirmation) {
                // A SignedIn or SignedOut state is left untouched here.
                mutableState.value = AuthState.SignedOut
            }
            return
        }
        // Non-pending sign-in: clear any lingering pending session
        mutablePendingSession.value = null
        // Storage is written before the state is published, so a collector reacting to SignedIn
        // finds the same session in tokenStore.
        tokenStore.saveSession(accessToken, refreshToken, userId, email)
        // An explicit tier wins; otherwise the token's tier claim is used.
        mutableState.value = AuthState.SignedIn(
            userId = userId,
            email = email,
            displayName = null,
            avatarUrl = null,
            tier = tier ?: parseTier(accessToken),
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessCodeDisplay = null,
            username = null,
            usernameChangeable = false,
        )
    }

    /** Signs in with new tokens, keeping the email of the pending session. */
    fun resumeFromPendingSession(userId: String, accessToken: String, refreshToken: String, tier: UserTier?) {
        // This is null if no pending session exists, and resuming then signs in without an email.
        // If the new token is still pending, onSignedIn parks it again with this email.
        val email = mutablePendingSession.value?.email
        onSignedIn(userId, email, accessToken, refreshToken, tier = tier)
    }

    /** Clears the pending session. */
    fun clearPendingSession() {
        mutablePendingSession.value = null
    }

    /**
     * Register a listener notified with the current access token just before credentials are cleared.
     */
    fun addSignOutListener(listener: (String?) -> Unit) {
        signOutListeners.add(listener)
    }

    fun signOut() {
        mutablePendingSession.value = null
        // Read before clearing so listeners receive the token; it is null when nothing is stored.
        val accessToken = tokenStore.accessToken
        // Run sign-out hooks before clearing credentials. Each hook is isolated so one
        // failure cannot abort sign-out.
        for (listener in signOutListeners.toList()) {
            // Iterates a snapshot copy, so a listener that registers another listener does not
            // disturb the loop; each listener's exception is swallowed by runCatching.
            runCatching { listener(accessToken) }
        }
        tokenStore.clearSession()
        mutableState.value = AuthState.SignedOut
    }

    fun onTokensRefreshed(accessToken: String, refreshToken: String) {
        val current = mutableState.value
        // Refreshes that arrive outside SignedIn, or that carry a pending token, are dropped
        // without saving.
        if (current is AuthState.SignedIn && !JwtClaimReader.isMembershipPending(accessToken)) {
            tokenStore.saveSession(accessToken, refreshToken, current.userId, current.email)
            // The tier is re-read from the new token, replacing any value set by updateTier.
            mutableState.value = current.copy(
                tier = parseTier(accessToken),
                accessToken = accessToken,
                refreshToken = refreshToken,
            )
        }
    }

    fun updateTier(tier: UserTier) {
        val current = mutableState.value
        // An equal tier returns without emitting.
        if (current is AuthState.SignedIn && current.tier != tier) {
            mutableState.value = current.copy(tier = tier)
        }
    }

    fun updateProfile(
        displayName: String?,
        avatarUrl: String?,
        email: String?,
        accessCodeDisplay: String?,
        username: String?,
        usernameChangeable: Boolean,
    ) {
        val current = mutableState.value as? AuthState.SignedIn ?: return
        // A null email means keep the current one, so the email cannot be cleared through this
        // method.
        val resolvedEmail = email ?: current.email
        if (
            displayName == current.displayName &&
            avatarUrl == current.avatarUrl &&
            resolvedEmail == current.email &&
            accessCodeDisplay == current.accessCodeDisplay &&
            username == current.username &&
            usernameChangeable == current.usernameChangeable
        ) {
            // Skips both storage and emission when nothing changed. For example, a null email with
            // every other argument equal to the current values returns here.
            return
        }
        // Persist the updated email with the stored session
        if (resolvedEmail != current.email) {
            // Only the email is persisted; the other profile fields live only in the state.
            tokenStore.saveSession(current.accessToken, current.refreshToken, current.userId, resolvedEmail)
        }
        mutableState.value = current.copy(
            email = resolvedEmail,
            displayName = displayName,
            avatarUrl = avatarUrl,
            accessCodeDisplay = accessCodeDisplay,
            username = username,
            usernameChangeable = usernameChangeable,
        )
    }

    fun setErrorMessage(message: String) {
        // Ignored unless SignedIn. The message is stored in username, and usernameChangeable is
        // set to false.
        val current = mutableState.value as? AuthState.SignedIn ?: return
        mutableState.value = current.copy(
            username = message,
            usernameChangeable = false,
        )
    }

    private fun parseTier(accessToken: String): UserTier {
        return try {
            // The claim is matched case-insensitively, so "paid" gives PAID. A token with no
            // payload segment, or no tier claim, gives null and falls to FREE without logging.
            val tierValue = JwtClaimReader.readClaim(accessToken, "tier")?.uppercase()
            when (tierValue) {
                "FREE" -> UserTier.FREE
                "PAID" -> UserTier.PAID
                "ANONYMOUS" -> UserTier.ANONYMOUS
                else -> UserTier.FREE
            }
        } catch (t: Throwable) {
            // A malformed payload makes readClaim throw; the failure is logged and the tier is
            // treated as FREE.
            logger.warn("AuthStateService") { "Failed to decode tier from access token: ${t.message}" }
            UserTier.FREE
        }
    }

    private companion object
}
