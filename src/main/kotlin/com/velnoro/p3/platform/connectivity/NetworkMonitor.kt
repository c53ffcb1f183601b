package com.velnoro.p3.platform.connectivity

import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Polls network interfaces to determine whether a usable network is present.
 *
 * [observe] emits a Boolean on each distinct change.
 * Pair this with [ConnectivityState] to expose the result to the UI.
 */
class NetworkMonitor {
    /**
     * Emits at once, then every 5 seconds; distinctUntilChanged drops repeats, so collectors see
     * only transitions.
     */
    fun observe(): Flow<Boolean> = flow {
        while (true) {
            emit(checkConnected())
            delay(5000L) // re-check every 5 seconds
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    /**
     * Checks whether any interface is up, not loopback, not virtual and has an address.
     * Returns true if the interfaces cannot be queried.
     */
    suspend fun checkConnected(): Boolean = withContext(Dispatchers.IO) {
        // Any failure while querying counts as connected, matching the optimistic initial value in
        // ConnectivityState.
        runCatching {
            // Check if any network interface is up
            val interfaces = NetworkInterface.getNetworkInterfaces()
            // Stops at the first qualifying interface; an up interface without any address does
            // not count.
            interfaces.iterator().asSequence().any { iface ->
                iface.isUp && !iface.isLoopback && !iface.isVirtual &&
                    iface.inetAddresses.hasMoreElements()
            }
        }.getOrDefault(true)
    }

    private companion object
}
