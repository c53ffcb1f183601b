/*
 * Routes each auth state to the coordinator as the collector passed to collect; any state other
 * than the two handled ones stops polling.
 */
package com.velnoro.platform.auth

import kotlinx.coroutines.flow.FlowCollector

internal class AuthEventCollector(private val coordinator: EmailConfirmationCoordinator) :
    FlowCollector<AuthState> {

    suspend fun handleEvent(state: AuthState) {
        when (state) {
            is AuthState.AwaitingConfirmation -> {
                // Polling runs only until the state reports the email confirmed.
                if (!state.emailConfirmed) coordinator.startPolling(state.email)
                else coordinator.stopPolling()
            }
            is AuthState.SignedIn -> coordinator.onSignedIn()
            else -> coordinator.stopPolling()
        }
    }

    override suspend fun emit(value: AuthState) {
        handleEvent(value)
    }
}
