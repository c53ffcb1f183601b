/*
 * Drives e-mail confirmation polling from one coordinator whose state its launched coroutines
 * share. start restores a pending e-mail and launches three collectors on appScope. startPolling
 * runs one polling job at a time; it writes the outcome to confirmed and, between checks, waits
 * until the delay ends or channel is signalled. stopPolling and onSignedIn end or clear that
 * state, and onEmailConfirmed clears the stored e-mail. The pending e-mail in preferences is set
 * when polling starts and cleared on sign-in or confirmation.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls the confirmation status of a registered e-mail while the session awaits confirmation.
 * Polls back off as [BackoffPolicy] says; coming to the foreground polls at once. A confirmed
 * e-mail is acknowledged on [authState] and the stored pending e-mail is dropped.
 */
class EmailConfirmationCoordinator(
    private val authApi: AuthApi,
    internal val authState: AuthStateService,
    private val pendingEmailStorage: PreferencesRepository,
    private val appScope: CoroutineScope,
    private val logger: Logger2,
    private val foreground: StateFlow<Boolean>,
    config: EmailConfirmationCoordinatorConfig = EmailConfirmationCoordinatorConfig(),
) {
    /**
     * One policy lasts the coordinator's lifetime; startPolling resets it, so a new e-mail starts
     * again from the initial delay.
     */
    private val backoff = BackoffPolicy(config.initialPollDelayMs, config.maxPollDelayMs, config.rateLimitedDelayMs)

    private val confirmed = MutableStateFlow(false)

    /** Turns true when the polled e-mail is found confirmed. */
    internal val emailConfirmed: StateFlow<Boolean> = confirmed.asStateFlow()

    /** Wakes the polling loop before its delay ends. */
    internal val channel = Channel<Unit>(Channel.CONFLATED)

    private var started = false
    private var pollJob: Job? = null
    private var pollingEmail: String? = null

    fun start() {
        if (started) return
        started = true
        // A session restored while awaiting confirmation resumes polling for the stored e-mail.
        pendingEmailStorage.getPendingConfirmationEmail()?.takeIf { it.isNotBlank() }?.let { email ->
            if (authState.state.value !is AuthState.SignedIn) authState.markAwaitingConfirmation(email)
        }
        appScope.launch { AuthStateCollector(this@EmailConfirmationCoordinator).startSuspend(this) }
        appScope.launch { BooleanStateCollector(this@EmailConfirmationCoordinator).startSuspend(this) }
        appScope.launch {
            // Only a change from background to foreground wakes the poller; starting in the
            // foreground sends nothing.
            var previous = foreground.value
            foreground.collect { isForeground ->
                if (isForeground && !previous) channel.trySend(Unit)
                previous = isForeground
            }
        }
    }

    internal fun startPolling(email: String) {
        // A repeat call for the same e-mail while its job runs does nothing; a different e-mail
        // cancels the old job first.
        if (pollingEmail == email && pollJob?.isActive == true) return
        stopPolling()
        pendingEmailStorage.setPendingConfirmationEmail(email)
        pollingEmail = email
        // Reset before the new job, so a true left over from an earlier e-mail does not count for
        // this one.
        confirmed.value = false
        backoff.reset()
        pollJob = appScope.launch {
            while (isActive) {
                // Only an HTTP 429 uses the server's retry-after value; other errors and network
                // failures step the normal backoff, like an unconfirmed answer.
                val wait = when (val result = authApi.checkConfirmationStatus(email)) {
                    is AuthApi.ApiResult.Success -> {
                        if (result.data.confirmed) {
                            confirmed.value = true
                            // Ends the job without calling stopPolling, so pollingEmail still
                            // names the e-mail; a later startPolling for it polls again because
                            // the job is no longer active.
                            return@launch
                        }
                        backoff.nextDelay()
                    }
                    is AuthApi.ApiResult.Error ->
                        if (result.statusCode == 429) backoff.rateLimitDelay(result.retryAfterSeconds) else backoff.nextDelay()
                    is AuthApi.ApiResult.NetworkError -> {
                        logger.warn("EmailConfirmationCoordinator") { "Confirmation check failed: ${result.exception.message}" }
                        backoff.nextDelay()
                    }
                }
                // withTimeoutOrNull gives up after wait milliseconds, and the loop checks again
                // either way.
                withTimeoutOrNull(wait) { ChannelReceiver(this@EmailConfirmationCoordinator).startSuspend(this) }
            }
        }
    }

    internal fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        pollingEmail = null
    }

    internal fun onSignedIn() {
        stopPolling()
        // Clears the stored e-mail so a later start finds nothing to resume.
        pendingEmailStorage.setPendingConfirmationEmail(null)
    }

    internal fun onEmailConfirmed() {
        logger.info("EmailConfirmationCoordinator") { "E-mail confirmed" }
        pendingEmailStorage.setPendingConfirmationEmail(null)
        authState.acknowledgeConfirmation()
    }
}
