/*
 * Collects the coordinator's auth state through AuthEventCollector, suspending while that
 * collection runs.
 */
package com.velnoro.platform.auth

internal class AuthStateCollector(private val coordinator: EmailConfirmationCoordinator) {

    suspend fun startSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        coordinator.authState.state.collect(AuthEventCollector(coordinator))
    }
}
