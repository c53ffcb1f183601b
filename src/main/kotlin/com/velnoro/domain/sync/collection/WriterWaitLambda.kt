/*
 * Runs a block in an immediate Room transaction with dirty marking suppressed, first logging a
 * wait of two seconds or more since startMs.
 */
package com.velnoro.domain.sync.collection

import androidx.room3.Transactor
import androidx.room3.immediateTransaction
import kotlin.time.Clock

internal class WriterWaitLambda<T>(
    private val startMs: Long,
    private val engine: CollectionInboundApplyEngine,
    private val block: suspend () -> T,
) {
    suspend fun runSuspend(transactor: Transactor): T {
        // For example, startMs 1000 and a current time of 3500 give 2500 ms, which is at least
        // 2000, so the wait is logged.
        val elapsedMs = Clock.System.now().toEpochMilliseconds() - startMs
        if (elapsedMs >= 2_000L) {
            engine.logger.log("CollectionInboundApplyEngine") { describeWait(elapsedMs) }
        }
        return transactor.immediateTransaction { ImmediateTransactionLambda(block).runSuspend(this) }
    }

    private fun describeWait(elapsedMs: Long): String =
        "Collection sync inbound apply waited ${elapsedMs}ms for the database writer"
}
