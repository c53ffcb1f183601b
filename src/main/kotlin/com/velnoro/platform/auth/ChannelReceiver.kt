/*
 * Waits for one element on the coordinator's channel and discards it.
 */
package com.velnoro.platform.auth

internal class ChannelReceiver(private val coordinator: EmailConfirmationCoordinator) {

    suspend fun startSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        coordinator.channel.receive()
    }
}
