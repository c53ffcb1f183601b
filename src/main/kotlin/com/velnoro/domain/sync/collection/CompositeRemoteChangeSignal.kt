/*
 * Merges the polling and WebSocket update flows into one feed. Starting always starts polling, but
 * starts the WebSocket signal only when the environment reports ready; stopping stops both.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.platform.tangle.EnvironmentManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

class CompositeRemoteChangeSignal(
    private val signal: PollingRemoteChangeSignal,
    private val webSocketSignal: WebSocketRemoteChangeSignal,
    private val connection: EnvironmentManager
) : CollectionUpdateFeed {

    /**
     * Built once at construction, so every observer gets the same merged flow.
     */
    private val events: Flow<CollectionUpdate> =
        merge(signal.observeUpdates(), webSocketSignal.changeFlow)

    override fun observeUpdates(): Flow<CollectionUpdate> = events

    override fun onStart() {
        signal.onStart()
        if (connection.isReady) {
            webSocketSignal.onStart()
        }
    }

    override fun onStop() {
        signal.onStop()
        webSocketSignal.onStop()
    }
}
