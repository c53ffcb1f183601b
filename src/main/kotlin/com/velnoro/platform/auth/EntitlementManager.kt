/*
 * Keeps the user's tier in a StateFlow fed by the session state, entitlement-change events,
 * foreground transitions and a periodic timer, each collected in a child coroutine of the single
 * job that start launches. A refresh fetches the profile with getMe, copies it into the session
 * and then calls setTier. setTier writes both tierState and the session tier, and refreshes the
 * access token only when the session's tier actually changed. isPaidOrForced uses the session's
 * tier until tierState is known.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.tangle.TokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class EntitlementManager(
    private val session: AuthStateService,
    private val authApi: AuthApi2,
    private val authEvents: AuthEventSource,
    private val tangleClient: TokenSource,
    private val analytics: AppLifecycleTracker,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val config: EntitlementServiceConfig,
) {
    /**
     * Null means signed out or not yet known; applyState sets it back to null for any state other
     * than SignedIn.
     */
    private val tierState = MutableStateFlow<UserTier?>(null)

    val tier: StateFlow<UserTier?> = tierState.asStateFlow()

    private var started = false
    private var job: Job? = null
    private var refreshScope: CoroutineScope? = null

    fun start() {
        // start is guarded so its collectors run at most once per instance.
        if (started) return
        started = true
        authEvents.start()

        job = scope.launch {
            // Storing the outer coroutine lets later refreshes and token refreshes run as children
            // of job; until it is set, callers use scope instead.
            this@EntitlementManager.refreshScope = this

            launch {
                session.state.collect { state ->
                    applyState(state)
                }
            }

            launch {
                authEvents.events.collect { event ->
                    when (event) {
                        is AuthEvent.EntitlementChanged -> setTier(event.tier, refresh = true)
                        else -> Unit
                    }
                }
            }

            if (config.foregroundRefreshEnabled) {
                launch {
                    // The first emission is the current state, not a transition to foreground.
                    var skipped = false
                    analytics.foreground.collect { isForeground ->
                        if (!skipped) {
                            skipped = true
                            return@collect
                        }
                        if (isForeground && session.state.value is AuthState.SignedIn) {
                            refreshEntitlement()
                        }
                    }
                }
            }

            if (config.periodicRefreshEnabled) {
                launch {
                    while (isActive) {
                        // The delay comes first, so the first periodic refresh happens one full
                        // interval after start.
                        delay(config.refreshInterval)
                        if (session.state.value is AuthState.SignedIn) {
                            refreshEntitlement()
                        }
                    }
                }
            }
        }
    }

    fun isPaidOrForced(debugBypassed: Boolean): Boolean {
        if (debugBypassed) return true
        return when (tierState.value) {
            // If the tier is not yet known, the session decides: for example, a SignedIn state
            // with PAID returns true.
            null -> {
                val state = session.state.value
                (state as? AuthState.SignedIn)?.tier == UserTier.PAID
            }
            UserTier.PAID -> true
            else -> false
        }
    }

    fun resetTier() {
        // refresh = false means this downgrade never triggers a token refresh by itself; the
        // refreshEntitlement that follows can still set the server tier with refresh = true.
        setTier(UserTier.FREE, refresh = false)
        val activeScope = refreshScope
        if (activeScope == null || activeScope.launch { refreshEntitlement() } == null) {
            scope.launch { refreshEntitlement() }
        }
    }

    private suspend fun applyState(state: AuthState) {
        when (state) {
            is AuthState.SignedIn -> {
                // Only a SignedIn state arriving while the tier is unknown seeds it and refreshes,
                // so the session updates made by refreshEntitlement do not start another refresh.
                if (tierState.value == null) {
                    tierState.value = state.tier
                    refreshEntitlement()
                }
            }
            else -> tierState.value = null
        }
    }

    suspend fun refreshEntitlement(): Boolean {
        if (session.state.value !is AuthState.SignedIn) return false
        val result = authApi.getMe()
        // On failure the tier and profile stay as they were.
        val me = result.getOrNull() ?: run {
            logger.warn("EntitlementService") { refreshFailureMessage(result) }
            return false
        }
        session.updateProfile(
            displayName = me.displayName,
            avatarUrl = me.avatarUrl,
            email = me.email,
            accessCodeDisplay = me.accessCodeDisplay,
            username = me.username,
            usernameChangeable = me.usernameChangeable,
        )
        val previousTier = tierState.value
        setTier(me.tier, refresh = true)
        // A first load from null to PAID also counts as a change and returns true.
        return previousTier != me.tier
    }

    private fun setTier(value: UserTier, refresh: Boolean) {
        val current = session.state.value
        if (current !is AuthState.SignedIn) return
        // The update is skipped only when the flow and the session both already hold the value.
        if (tierState.value == value && current.tier == value) return
        tierState.value = value
        session.updateTier(value)
        // For example, with session FREE, a new value of PAID and refresh = true, the token is
        // refreshed; if only tierState differed, it is not.
        val shouldRefreshToken = refresh && current.tier != value
        if (shouldRefreshToken) {
            val activeScope = refreshScope ?: scope
            activeScope.launch {
                try {
                    tangleClient.refreshAccessToken()
                } catch (error: Throwable) {
                    logger.warn("EntitlementService") {
                        "Token refresh after tier change failed: ${error.message}"
                    }
                }
            }
        }
    }

    private fun refreshFailureMessage(result: Result<*>): String =
        "Entitlement refresh failed: ${result.exceptionOrNull()?.message}"
}
