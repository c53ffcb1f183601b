/*
 * Owns the in-memory restore session and its published phase, and mirrors the active and
 * started-empty flags into preferences. Callers open a run with enter or ensureSession, then feed
 * in expected and applied counts and close the inbox and snapshot-loop steps. Each such update
 * rechecks completion, which clears the session and sets the phase to Complete. A depth counter
 * for nested snapshot loops lets only the outermost end finish the loop.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CollectionState(
    private val preferences: PreferencesRepository? = null,
    private val probe: ReachabilityProbe? = null
) {
    /**
     * Rebuilt from preferences, so a session flagged active there comes back with its
     * started-empty flag but with no counts or completion flags.
     */
    private val sessionState = MutableStateFlow<CollectionRestoreSession?>(initialSession())
    val session: StateFlow<CollectionRestoreSession?> = sessionState.asStateFlow()

    /**
     * Preparing when a session was rebuilt, otherwise Idle.
     */
    private val phaseState = MutableStateFlow(
        CollectionRestoreProgress(phase = if (sessionState.value != null) CollectionRestorePhase.Preparing else CollectionRestorePhase.Idle)
    )
    val phase: StateFlow<CollectionRestoreProgress> = phaseState.asStateFlow()

    // Number of snapshot loops currently running.
    private var depth = 0

    /**
     * Without a session the phase is left unchanged; failImport follows the same rule.
     */
    fun beginImport() {
        if (sessionState.value != null) {
            phaseState.value = CollectionRestoreProgress(phase = CollectionRestorePhase.Importing)
        }
    }

    fun failImport() {
        if (sessionState.value != null) {
            phaseState.value = CollectionRestoreProgress(phase = CollectionRestorePhase.Failed)
        }
    }

    /**
     * Each call raises depth, so it needs a matching endSnapshotLoop. An existing session is kept
     * and only its started-empty flag is rechecked; otherwise a new session starts.
     */
    suspend fun enter() {
        depth++
        if (sessionState.value != null) {
            dropStaleSession()
        } else {
            startSession()
        }
        beginImport()
    }

    suspend fun ensureSession() {
        if (sessionState.value != null) {
            return
        }
        startSession()
    }

    /**
     * Replaces the expected map rather than merging it, so an earlier call's counts are discarded.
     */
    fun recordExpected(counts: Map<String, Map<String, Long>>) {
        sessionState.update { snapshot -> snapshot?.copy(expectedByInstance = counts) }
        checkComplete()
    }

    fun recordApplied(entityType: String, externalId: String) {
        // Items that the mapper resolves to no instance are ignored. Each call adds one, so two
        // calls for the same type and instance leave a count of 2.
        val instanceId = CollectionSourceMapper.resolveValue(entityType, externalId) ?: return
        sessionState.update { snapshot ->
            if (snapshot == null) {
                return@update null
            }
            val nextApplied = snapshot.appliedByInstance.toMutableMap()
            val counts = nextApplied[instanceId].orEmpty().toMutableMap()
            counts[entityType] = counts[entityType].orZero() + 1L
            nextApplied[instanceId] = counts
            snapshot.copy(appliedByInstance = nextApplied)
        }
        checkComplete()
    }

    fun markInboxApplied() {
        sessionState.update { snapshot -> snapshot?.copy(inboxApplyComplete = true) }
        checkComplete()
    }

    fun endSnapshotLoop(completed: Boolean) {
        // Clamped at zero so that an unmatched end cannot go negative. Only the outermost end, and
        // only a completed one, marks the loop done.
        depth = (depth - 1).coerceAtLeast(0)
        if (depth > 0) {
            return
        }
        if (!completed) {
            return
        }
        sessionState.update { snapshot -> snapshot?.copy(snapshotLoopComplete = true) }
        checkComplete()
    }

    fun markSnapshotIfIdle() {
        if (depth > 0) {
            return
        }
        sessionState.update { snapshot ->
            snapshot?.takeIf { !it.snapshotLoopComplete }?.copy(snapshotLoopComplete = true) ?: snapshot
        }
        checkComplete()
    }

    fun markRevealed() {
        sessionState.update { snapshot ->
            snapshot?.takeIf { !it.revealedEarly }?.copy(revealedEarly = true) ?: snapshot
        }
    }

    fun reset() {
        depth = 0
        clearSession()
        phaseState.value = CollectionRestoreProgress(phase = CollectionRestorePhase.Idle)
    }

    /**
     * Resets only when no loop is running, the snapshot loop never finished, and the caller
     * reports failure.
     */
    fun abandonIfIncomplete(success: Boolean) {
        val snapshot = sessionState.value ?: return
        if (depth > 0 || snapshot.snapshotLoopComplete || success) {
            return
        }
        reset()
    }

    /**
     * Clears the started-empty flag once the library holds tracks; a session that did not start
     * empty is left untouched.
     */
    suspend fun dropStaleSession() {
        val snapshot = sessionState.value ?: return
        if (!snapshot.startedAgainstEmptyLibrary) {
            return
        }
        // While the library is empty, the empty-library flag stays set, both in memory
        // and in preferences.
        if (isLibraryEmpty()) {
            return
        }
        preferences?.setCollectionRestoreStartedEmpty(false)
        sessionState.update { current -> current?.copy(startedAgainstEmptyLibrary = false) }
    }

    private suspend fun startSession() {
        val libraryEmpty = isLibraryEmpty()
        preferences?.setCollectionRestoreActive(true)
        preferences?.setCollectionRestoreStartedEmpty(libraryEmpty)
        sessionState.value = CollectionRestoreSession(startedAgainstEmptyLibrary = libraryEmpty)
        phaseState.value = CollectionRestoreProgress(phase = CollectionRestorePhase.Preparing)
    }

    // A missing or failing probe counts as not empty.
    private suspend fun isLibraryEmpty(): Boolean {
        val activeProbe = probe ?: return false
        return runCatching { !activeProbe.hasTracks() }.getOrDefault(false)
    }

    private fun clearSession() {
        preferences?.setCollectionRestoreActive(false)
        preferences?.setCollectionRestoreStartedEmpty(false)
        sessionState.value = null
    }

    /**
     * Clearing here means later record or mark calls find no session and do nothing.
     */
    private fun checkComplete() {
        val snapshot = sessionState.value ?: return
        if (!snapshot.isComplete) {
            return
        }

        clearSession()
        phaseState.value = CollectionRestoreProgress(phase = CollectionRestorePhase.Complete)
    }

    private fun initialSession(): CollectionRestoreSession? {
        val prefs = preferences ?: return null
        if (!prefs.isRestoreSessionActive()) {
            return null
        }
        return CollectionRestoreSession(startedAgainstEmptyLibrary = prefs.isRestoreStartedAgainstEmpty())
    }

    private fun Long?.orZero(): Long = this ?: 0L
}
