package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncInboxDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Derives one health level from the counts passed in and the inbox, publishes it to the state
 * flow, then hands it and the counts to the reporter.
 */
class CollectionSyncHealthMonitor(
    private val inbox: SyncInboxDao,
    private val reporter: CollectionSyncDebugger,
    private val actionableLimit: Int = 4,
    private val deadLetterDao: SyncDeadLetterDao? = null,
) {

    private val _health = MutableStateFlow(CollectionSyncHealth.Healthy)
    val health: StateFlow<CollectionSyncHealth> = _health.asStateFlow()

    /** Last values passed in; they are the defaults of the next evaluation. */
    private var hasPendingWork = false

    private var hasStalledApply = false

    /** Failed cycles and pulls since the last completed pull. */
    private var failedCount = 0

    /** A cycle is starting: the receiver counts as running until it ends. */
    suspend fun recordAttempt() {
        evaluateHealth(receiverRunning = true, activeRetryCount = failedCount)
    }

    suspend fun recordFailure() {
        failedCount++
        evaluateHealth(activeFailedCount = failedCount)
    }

    suspend fun recordPullFailure() = recordFailure()

    suspend fun clearFailures() {
        failedCount = 0
    }

    suspend fun recordPullCompleted() {
        evaluateHealth(activeFailedCount = failedCount)
    }

    /**
     * The receiver, retry and failure inputs default to false or zero on every call; only pending
     * work and stalled apply carry over from the last call.
     */
    suspend fun evaluateHealth(
        receiverRunning: Boolean = false,
        activeRetryCount: Int = 0,
        activeFailedCount: Int = 0,
        hasPendingWork: Boolean = this.hasPendingWork,
        hasStalledApply: Boolean = this.hasStalledApply,
    ) {
        // These are stored before the DAO reads, so they persist even if a read throws.
        this.hasPendingWork = hasPendingWork
        this.hasStalledApply = hasStalledApply
        val inboxCount = inbox.count()
        val actionableCount = inbox.actionableCount(actionableLimit)
        // Without a dead-letter DAO the count is reported as zero.
        val deadLetterCount = deadLetterDao?.count() ?: 0L

        // Precedence: Degraded > Repairing > Healthy. Failures of the last cycle
        // and a stalled apply give Degraded; a running receiver, retries, an
        // actionable inbox backlog or pending work give Repairing.
        val health = when {
            activeFailedCount > 0 || hasStalledApply -> CollectionSyncHealth.Degraded
            receiverRunning || activeRetryCount > 0 || actionableCount > 0 || hasPendingWork ->
                CollectionSyncHealth.Repairing
            else -> CollectionSyncHealth.Healthy
        }
        _health.value = health

        reporter.reportHealth(
            health = health,
            pendingChanges = inboxCount,
            retries = activeRetryCount,
            blockedDeferrals = actionableCount,
            terminalQuarantines = activeFailedCount,
            deadLetterCount = deadLetterCount,
        )
    }

}
