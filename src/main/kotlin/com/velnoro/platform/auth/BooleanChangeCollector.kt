/*
 * Detects false-to-true changes of the confirmation flag, keeping the last seen value in a
 * reference that the caller seeds.
 */
package com.velnoro.platform.auth

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanChangeCollector(private val savedRef: kotlin.jvm.internal.Ref.BooleanRef, private val coordinator: EmailConfirmationCoordinator) : FlowCollector<Boolean> {

    // Reacts only when the value turns from false to true.
    suspend fun handleValue(element: Boolean) {
        if (element && !savedRef.element) coordinator.onEmailConfirmed()
        // Updated after the check, so repeated true values fire nothing.
        savedRef.element = element
    }

    override suspend fun emit(value: Boolean) {
        handleValue(value)
    }
}
