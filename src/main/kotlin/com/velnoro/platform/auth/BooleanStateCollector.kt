/*
 * Feeds the coordinator's emailConfirmed flow to BooleanChangeCollector.
 */
package com.velnoro.platform.auth

internal class BooleanStateCollector(private val coordinator: EmailConfirmationCoordinator) {

    suspend fun startSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Seeding with the current value means a flag already true at start fires no confirmation
        // callback.
        val lastValue: kotlin.jvm.internal.Ref.BooleanRef = kotlin.jvm.internal.Ref.BooleanRef().also { savedRef ->
            savedRef.element = coordinator.emailConfirmed.value
        }
        coordinator.emailConfirmed.collect(BooleanChangeCollector(lastValue, coordinator))
    }
}
