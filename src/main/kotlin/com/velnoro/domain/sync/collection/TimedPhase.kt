/*
 * Runs one sync phase and returns its result unchanged, logging two separate delays. The first is
 * the time between the caller's start instant and entry here, logged at info from two seconds. The
 * second is the phase's own run time, logged as a warning from five seconds.
 */
package com.velnoro.domain.sync.collection

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a sync phase, logging when it waited long for the capture dispatcher
 * or when the phase itself ran long.
 */
@OptIn(ExperimentalTime::class)
internal class TimedPhase(
    private val startMillis: Long,
    private val orchestrator: CollectionSyncOrchestrator,
    private val phase: suspend () -> Any?,
    private val phaseName: String,
) {
    suspend fun runWith(scope: CoroutineScope): Any? {
        val enteredAtMillis = Clock.System.now().toEpochMilliseconds()
        // For example, startMillis 1000 and entry at 3500 give a wait of 2500, which meets the
        // 2000 threshold and logs at info.
        val waited = enteredAtMillis - startMillis
        if (waited >= collectionSyncDispatchWaitWarnThresholdMs) {
            orchestrator.logger.info(TAG) { waitMessage(waited, phaseName) }
        }
        val r: Any? = phase()
        // Timing starts at entry, so the dispatch wait is left out. If the phase throws, nothing
        // is logged and the exception passes to the caller.
        val duration = Clock.System.now().toEpochMilliseconds() - enteredAtMillis
        if (duration >= phaseWarnThresholdMs) {
            orchestrator.logger.warn(TAG) { phaseMessage(duration, phaseName) }
        }
        return r
    }

    private fun waitMessage(waited: Long, phaseName: String): String =
        "Collection sync waited ${waited}ms for the capture dispatcher: $phaseName"

    private fun phaseMessage(duration: Long, phaseName: String): String =
        "Collection sync phase took ${duration}ms: $phaseName"

    private companion object {
        private const val TAG = "CollectionSyncOrchestrator"
        private const val collectionSyncDispatchWaitWarnThresholdMs = 2_000L
        private const val phaseWarnThresholdMs = 5_000L
    }
}
