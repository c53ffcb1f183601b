/*
 * Polls the server's collection status on a fixed interval and emits a hint when the server's
 * highest sequence is beyond both the locally applied sequence and the last one already hinted.
 * onStart launches a single polling loop in the given scope and onStop cancels it. Observers
 * receive hints through a shared flow that keeps no replay. Fetch failures are only logged, so the
 * loop keeps running.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionStatusResponse
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class PollingRemoteChangeSignal(
    private val statusClient: CollectionSyncClient,
    private val preferences: PreferencesRepository,
    private val scope: CoroutineScope,
    private val log: Logger2,
    private val config: PollingRemoteChangeSignalConfig = PollingRemoteChangeSignalConfig()
) : CollectionUpdateFeed {

    /**
     * With no replay, hints emitted while nobody collects are lost; the 64-slot buffer lets
     * tryEmit succeed without suspending until slow collectors fill it.
     */
    private val sharedEvents = MutableSharedFlow<CollectionUpdate>(
        replay = 0,
        extraBufferCapacity = 64
    )
    private val events: Flow<CollectionUpdate> = sharedEvents.asSharedFlow()

    override fun observeUpdates(): Flow<CollectionUpdate> = events

    private var pollJob: Job? = null
    /**
     * Highest sequence already hinted or applied; held in memory only, so each new instance starts
     * from zero.
     */
    private var lastSeenSeq: Long = 0

    override fun onStart() {
        // Prevents a second loop when one is already running.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                // Polls immediately on start, then waits the configured interval between polls.
                pollStatusOnce()
                delay(config.interval)
            }
        }
    }

    override fun onStop() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollStatusOnce() {
        statusClient.fetchStatus().fold(
            onSuccess = { response: CollectionStatusResponse ->
                val applied = preferences.getLastAppliedSeq()
                if (applied > lastSeenSeq) {
                    lastSeenSeq = applied
                }
                if (response.highestServerSeq > applied &&
                    response.highestServerSeq > lastSeenSeq
                ) {
                    // Example: applied 10 and lastSeenSeq 5 first raise lastSeenSeq to 10; a
                    // server value of 12 then emits a hint and sets it to 12, and a later poll
                    // still at 12 emits nothing.
                    lastSeenSeq = response.highestServerSeq
                    sharedEvents.tryEmit(
                        CollectionUpdate.Hint(highestServerSeq = response.highestServerSeq)
                    )
                }
            },
            onFailure = { error ->
                CollectionSyncErrors.logFailure(
                    logger = log,
                    tag = "PollingRemoteChangeSignal",
                    operation = "status poll",
                    e = error
                )
            }
        )
    }

    private companion object
}
