/*
 * Builds the debug-page view of collection sync as a StateFlow, merging each incoming status with
 * a remembered message, counters, session info and a peak progress fraction. Every public entry
 * point ends in applyStatus. applyStatus first drops the "collection-sync-debug" feedback and, if
 * the debug preference is off, wipes all state back to idle. The peak resets whenever the job
 * progress id changes. An IDLE status clears the message and token but leaves the peak and session
 * fields held in memory. reportHealth turns health counters into detail text and picks a phase,
 * keeping the current phase while the current status reports active.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.artwork.ArtworkBackupProgress
import com.velnoro.p3.domain.feedback.FeedbackStore
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks collection sync status for debug pages.
 */
class CollectionSyncDebugger(
    private val feedbackRecorder: FeedbackStore,
    private val preferences: PreferencesRepository,
) {
    private val mutableState = MutableStateFlow(CollectionSyncDebugStatus.idle())
    val state: StateFlow<CollectionSyncDebugStatus> = mutableState.asStateFlow()
    private var lastMessage: String? = null
    /**
     * The last job progress seen. It is the default progress argument of applyStatus, so a
     * re-apply without a new one keeps showing it.
     */
    private var syncToken: CollectionSyncJobProgress? = null
    private var sessionInfo: ArtworkBackupProgress? = null
    /**
     * Holds the id of the job progress whose peak is being tracked in peakProgress.
     */
    private var lastCursor: Long? = null
    private var peakProgress: Float? = null

    fun applyStatus(
        status: CollectionSyncDebugStatus,
        progress: CollectionSyncJobProgress? = syncToken,
    ) {
        feedbackRecorder.removeFeedback("collection-sync-debug")
        if (!preferences.isCollectionSyncDebugEnabled()) {
            clearAll()
            return
        }
        // A new job id, e.g. 7 after 6, starts a fresh peak. The same id keeps the running
        // maximum.
        if (progress != null && (lastCursor == null || progress.id != lastCursor)) {
            lastCursor = progress.id
            peakProgress = null
        }
        if (status.phase == CollectionSyncDebugStatus.Phase.IDLE) {
            lastMessage = null
            syncToken = null
            mutableState.value = status.copy(
                message = null,
                currentProgress = null,
                peakProgress = null,
                sessionInfo = null,
            )
            return
        }
        syncToken = progress
        // Errors fall back to the previous message but leave lastMessage alone. Pending, retries
        // and the other counters are taken from status as given, not merged with the previous
        // state.
        if (status.phase == CollectionSyncDebugStatus.Phase.ERROR) {
            mutableState.value = status.copy(
                message = status.message ?: lastMessage,
                currentProgress = progress,
                peakProgress = peakProgress,
                sessionInfo = sessionInfo,
            )
            return
        }
        // Nullable fields of the incoming status fall back to the last published values, so
        // partial updates never blank earlier counters.
        lastMessage = status.message ?: lastMessage
        val previous = mutableState.value
        val updated = status.copy(
            message = status.message ?: lastMessage,
            pending = status.pending ?: previous.pending,
            startedAt = status.startedAt ?: previous.startedAt,
            updatedAt = status.updatedAt ?: previous.updatedAt,
            retries = status.retries ?: previous.retries,
            quarantined = status.quarantined ?: previous.quarantined,
            currentProgress = progress,
            peakProgress = peakProgress,
            sessionInfo = sessionInfo,
        )
        val updatedProgress = updated.progress
        // The peak only rises: with a stored peak of 0.6, a new fraction of 0.4 keeps it at 0.6,
        // while 0.8 raises it to 0.8.
        if (!updated.isIdle && updatedProgress is CollectionSyncProgress.Determinate) {
            peakProgress = max(peakProgress ?: 0f, updatedProgress.fraction)
        }
        mutableState.value = updated.copy(peakProgress = peakProgress)
    }

    fun updateSessionInfo(session: ArtworkBackupProgress?) {
        sessionInfo = session
        val current = mutableState.value
        // While idle, new session info is stored but not published until the next non-idle status
        // arrives.
        if (current.phase == CollectionSyncDebugStatus.Phase.IDLE) {
            return
        }
        applyStatus(current, syncToken)
    }

    fun refreshStatus(progress: CollectionSyncJobProgress?) {
        applyStatus(mutableState.value, progress)
    }

    /**
     * startedAt is filled from the stored collection sync cursor value. The IDLE phase means
     * applyStatus strips the message and progress fields.
     */
    fun showIdle(pending: Int, message: String? = null, updatedAt: Long? = null) {
        applyStatus(
            CollectionSyncDebugStatus(
                phase = CollectionSyncDebugStatus.Phase.IDLE,
                pending = pending,
                detail = message,
                updatedAt = updatedAt,
                startedAt = preferences.collectionSyncCursor,
            ),
        )
    }

    fun reset() {
        feedbackRecorder.removeFeedback("collection-sync-debug")
        clearAll()
    }

    private fun clearAll() {
        lastMessage = null
        syncToken = null
        sessionInfo = null
        lastCursor = null
        peakProgress = null
        mutableState.value = CollectionSyncDebugStatus.idle()
    }

    fun reportHealth(
        health: CollectionSyncHealth,
        pendingChanges: Int,
        retries: Int,
        blockedDeferrals: Int,
        terminalQuarantines: Int,
        deadLetterCount: Long,
    ) {
        if (!preferences.isCollectionSyncDebugEnabled()) {
            reset()
            return
        }
        val healthLabel = health.name.lowercase()
        val parts = mutableListOf("health: $healthLabel")
        if (pendingChanges > 0) {
            parts.add("inbox: $pendingChanges pending")
        }
        if (blockedDeferrals > 0) {
            parts.add("blocked deferrals: $blockedDeferrals")
        }
        if (terminalQuarantines > 0) {
            parts.add("terminal quarantines: $terminalQuarantines")
        }
        if (deadLetterCount > 0) {
            parts.add("dead-letter: $deadLetterCount")
        }
        val message = parts.joinToString(separator = " · ")
        val currentStatus = mutableState.value
        // An active sync keeps its phase; otherwise Degraded maps to ERROR, Repairing to PULLING
        // and any other health to IDLE.
        val nextPhase = when {
            currentStatus.isActive -> currentStatus.phase
            health == CollectionSyncHealth.Degraded -> CollectionSyncDebugStatus.Phase.ERROR
            health == CollectionSyncHealth.Repairing -> CollectionSyncDebugStatus.Phase.PULLING
            else -> CollectionSyncDebugStatus.Phase.IDLE
        }
        // Terminal quarantines add to the existing count, so repeated reports accumulate: 2 stored
        // plus 3 reported gives 5.
        val nextQuarantined = if (terminalQuarantines > 0) {
            (currentStatus.quarantined ?: 0) + terminalQuarantines
        } else {
            currentStatus.quarantined
        }
        applyStatus(
            currentStatus.copy(
                phase = nextPhase,
                detail = message,
                retries = retries,
                quarantined = nextQuarantined,
                startedAt = currentStatus.startedAt ?: preferences.collectionSyncCursor,
            ),
        )
    }
}
