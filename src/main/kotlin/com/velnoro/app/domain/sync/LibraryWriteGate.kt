package com.velnoro.app.domain.sync

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select

/**
 * Gates writes to the shared library between two kinds of work:
 *
 *  - **Source syncs** ([runSync], [runSyncOn], [runCollectionSync]) may
 *    overlap one another; each stays registered, together with the sources it
 *    declares, while it runs.
 *  - **Operations** ([runOperation]) claim the gate exclusively once no sync
 *    is active or waiting. A non-null [WriteOperation] may first be staged
 *    beside active syncs that all declared their sources.
 *
 * Bookkeeping is a single immutable [State] behind a [MutableStateFlow]:
 * every claim is a compare-and-set on it, and waiters wake when its version
 * changes.
 */
class LibraryWriteGate {

    data class State(
        val platformSyncs: Int = 0,
        val collectionSyncActive: Boolean = false,
        val version: Long = 0,
        val declaredPlatformSyncs: Int = 0,
        val sourceSyncs: Map<Long, Int> = emptyMap(),
        val captureBesideSyncsActive: Boolean = false,
        val platformSyncsWaiting: Int = 0
    ) {
        /** A platform or collection sync is writing to the library. */
        val isWriting: Boolean get() = platformSyncs > 0 || collectionSyncActive
    }

    /**
     * Every transition bumps version; waiters key on it, so an update without a bump would leave
     * them parked.
     */
    private val state = MutableStateFlow(State())

    /** Read-only view of the gate's state. */
    val stateView: StateFlow<State> = state.asStateFlow()

    fun isPlatformSyncWaiting(): Boolean = state.value.platformSyncsWaiting > 0

    /**
     * Runs a source sync that declares no sources; see [runSyncOn].
     */
    suspend fun <T> runSync(block: suspend () -> T): T = runSyncOn(null, block)

    /**
     * Runs a source sync, holding it registered for [sourceIds] until it
     * completes. Suspends while an operation holds the gate or a
     * capture-beside window is open. Null or empty [sourceIds] declares no
     * sources, which keeps operations from staging beside it while it runs.
     */
    suspend fun <T> runSyncOn(sourceIds: Set<Long>?, block: suspend () -> T): T {
        // An empty set counts as undeclared, which keeps operations from staging beside this sync.
        val declared = sourceIds?.takeIf { it.isNotEmpty() }
        // With no wait this only returns once registered.
        acquireCollectionSync(wait = null, sourceIds = declared)
        // Release must get the same declared set as acquire so the decrements mirror the
        // increments.
        return releaseCollectionSync(declared, block)
    }

    /**
     * Runs a source sync like [runSyncOn], but gives up when [wait] completes
     * while the sync is still waiting to be registered. Null or empty
     * [sourceIds] declares no sources. Returns null when it gave up.
     */
    suspend fun <T> runCollectionSync(
        wait: suspend () -> Unit,
        sourceIds: Set<Long>?,
        block: suspend () -> T
    ): T? {
        val declared = sourceIds?.takeIf { it.isNotEmpty() }
        if (!acquireCollectionSync(
                wait = wait,
                sourceIds = declared
            )) {
            return null
        }
        return releaseCollectionSync(declared, block)
    }

    /**
     * Runs an operation, holding the gate exclusively only across [block]. A
     * non-null [op] is staged beside the active source syncs whenever all of
     * them declared their sources, and committed after each staging round,
     * until the gate can be claimed.
     */
    suspend fun <T> runOperation(op: WriteOperation? = null, block: suspend () -> T): T {
        if (op == null) {
            acquireWhen(wait = null, onFirstWait = null,
                transition = ::claimCollectionSync)
        } else {
            var admittedStaging: Set<Long>? = null
            while (true) {
                var admitted: Set<Long>? = null
                acquireWhen(wait = null, onFirstWait = null) { s ->
                    admitted = null
                    claimCollectionSync(s)
                        ?: claimCaptureBesideSync(s, admittedStaging)?.also {
                            // Keys come from the same snapshot the compare-and-set commits, so
                            // staging sees exactly the admitted sources.
                            admitted = s.sourceSyncs.keys
                        }
                }
                // Null here means the exclusive claim won, so the gate is now held.
                val staging = admitted ?: break
                try {
                    op.stage(staging)
                } finally {
                    // Closing the window in finally keeps a throwing stage from blocking every
                    // sync; the version bump wakes syncs parked on it.
                    state.update { it.copy(version = it.version + 1,
                        captureBesideSyncsActive = false) }
                }
                admittedStaging = staging
                // Runs after the window closed, so syncs may register again during commit.
                op.commit()
            }
        }
        try {
            return block()
        } finally {
            state.update { it.copy(
                collectionSyncActive = false,
                version = it.version + 1) }
        }
    }

    interface WriteOperation {
        /** Runs beside the active source syncs; [sourceIds] are the sources
         *  they declared. */
        suspend fun stage(sourceIds: Set<Long>)

        /** Runs once after a staging round closes. */
        suspend fun commit()
    }

    /**
     * Registers a source sync for [sourceIds], counting it among the waiters
     * while it cannot be admitted. [wait], when non-null, ends the wait early:
     * the sync is then not registered.
     *
     * Returns whether the sync was registered.
     */
    private suspend fun acquireCollectionSync(
        wait: (suspend () -> Unit)?,
        sourceIds: Set<Long>?
    ): Boolean {
        // Set once this sync counts itself as waiting; cleared when admission
        // already released the count, otherwise released below.
        var reconcileWaiting = false
        try {
            val acquired = acquireWhen(wait, onFirstWait = {
                reconcileWaiting = true
                state.update { it.copy(
                    version = it.version + 1,
                    platformSyncsWaiting = it.platformSyncsWaiting + 1) }
            }) { s ->
                // Admission releases the waiter count in the same update.
                claimPlatformSync(s, sourceIds)?.let {
                    if (reconcileWaiting) {
                        it.copy(platformSyncsWaiting = it.platformSyncsWaiting - 1)
                    } else {
                        it
                    }
                }
            }
            // Admission already released the waiter count in the same update, so clearing here
            // keeps the finally block from releasing it twice.
            if (acquired) reconcileWaiting = false
            return acquired
        } finally {
            // Reached when the wait gave up first, or on cancellation or failure while waiting.
            if (reconcileWaiting) {
                state.update { it.copy(
                    version = it.version + 1,
                    platformSyncsWaiting = it.platformSyncsWaiting - 1) }
            }
        }
    }

    /**
     * Runs the registered sync, then deregisters it and its declared sources.
     */
    private suspend fun <T> releaseCollectionSync(
        sourceIds: Set<Long>?,
        block: suspend () -> T
    ): T {
        try {
            return block()
        } finally {
            state.update { s -> s.copy(
                platformSyncs = s.platformSyncs - 1,
                version = s.version + 1,
                declaredPlatformSyncs =
                    if (sourceIds != null) s.declaredPlatformSyncs - 1
                    else s.declaredPlatformSyncs,
                sourceSyncs = if (sourceIds != null) {
                    adjustSourceSyncs(s.sourceSyncs, sourceIds, -1)
                } else {
                    s.sourceSyncs
                }
            ) }
        }
    }

    /**
     * Registers another sync, or returns null while an operation holds the
     * gate or a capture-beside window is open.
     */
    private fun claimPlatformSync(s: State, sourceIds: Set<Long>?): State? {
        // An open window blocks new registrations, so during staging the declared source set can
        // only shrink as syncs finish.
        if (s.collectionSyncActive || s.captureBesideSyncsActive) return null
        return s.copy(
            platformSyncs = s.platformSyncs + 1,
            version = s.version + 1,
            declaredPlatformSyncs =
                if (sourceIds != null) s.declaredPlatformSyncs + 1 else s.declaredPlatformSyncs,
            sourceSyncs = if (sourceIds != null) {
                adjustSourceSyncs(s.sourceSyncs, sourceIds, 1)
            } else {
                s.sourceSyncs
            }
        )
    }

    /** Claims sole occupancy, or returns null while the gate is busy or a
     *  sync is active or waiting. */
    private fun claimCollectionSync(s: State): State? {
        // Operations yield to waiting syncs as well as active ones, so syncs held off by an
        // operation register before the next one claims.
        return if (s.collectionSyncActive || s.captureBesideSyncsActive
            || s.platformSyncs > 0 || s.platformSyncsWaiting > 0) {
            null
        } else {
            s.copy(
                collectionSyncActive = true,
                version = s.version + 1
            )
        }
    }

    /**
     * Claims a capture-beside window over the current per-source sync set, or
     * returns null while capture is not admissible: while the gate is claimed
     * or a window is already open, while a sync waits, while no sync is
     * active, while an active sync declared no sources, or — when
     * [stagedSyncs] is non-null — while every source of the last staging
     * round is still syncing.
     */
    private fun claimCaptureBesideSync(
        s: State,
        stagedSyncs: Set<Long>?
    ): State? {
        if (s.collectionSyncActive || s.captureBesideSyncsActive
            || s.platformSyncsWaiting > 0) {
            return null
        }
        // Fewer declared than registered means some sync declared no sources, so its writes cannot
        // be staged beside.
        if (s.platformSyncs == 0 || s.declaredPlatformSyncs < s.platformSyncs) {
            return null
        }
        // A new round needs at least one previously staged source to have finished: staged {1,2}
        // with active {1,2,3} waits, while active {1,3} admits.
        if (stagedSyncs != null && s.sourceSyncs.keys.containsAll(stagedSyncs)) {
            return null
        }
        return s.copy(
            version = s.version + 1,
            captureBesideSyncsActive = true
        )
    }

    /**
     * Applies [transition] as soon as it admits the current state. While it
     * does not, calls [onFirstWait] once and then suspends until the state's
     * version changes, racing [wait] when one is given. Returns `true` once
     * the transition was applied, or `false` when [wait] completed first. The
     * latch compares against the version it last read, so a change made
     * before it starts is not missed.
     */
    private suspend fun acquireWhen(
        wait: (suspend () -> Unit)?,
        onFirstWait: (() -> Unit)?,
        transition: (State) -> State?
    ): Boolean {
        var announced = false
        while (true) {
            val current = state.value
            val updated = transition(current)
            if (updated != null) {
                // Comparison is by value; because every change bumps version, an equal snapshot
                // means nothing changed, and a lost race just retries.
                if (state.compareAndSet(current, updated)) return true
                continue
            }
            if (!announced) {
                announced = true
                if (onFirstWait != null) {
                    onFirstWait()
                    // Re-read after announcing: the increment bumped the version, and the state
                    // may have changed before it.
                    continue
                }
            }
            if (wait == null) {
                // Compares with the version already read, so a change that landed after the read
                // returns at once.
                state.first { it.version != current.version }
            } else {
                val transitioned = coroutineScope {
                    val latch = async { state.first { it.version != current.version } }
                    val parked = async { wait() }
                    try {
                        select<Boolean> {
                            // If both sides are ready at once, select takes this first clause, so
                            // a state change wins over giving up.
                            latch.onAwait { true }
                            parked.onAwait { false }
                        }
                    } finally {
                        // Either side settling ends the wait; cancel the
                        // other so it does not linger past the decision.
                        latch.cancel()
                        parked.cancel()
                    }
                }
                // Giving up happens only while suspended; each later suspension starts wait
                // afresh.
                if (!transitioned) return false
            }
        }
    }

    /** Adds [delta] to the count of each source, dropping counts that fall to zero. */
    private fun adjustSourceSyncs(
        map: Map<Long, Int>,
        sourceIds: Set<Long>,
        delta: Int
    ): Map<Long, Int> {
        // Works on a copy so the snapshot being compared keeps its own map.
        val result = map.toMutableMap()
        sourceIds.forEach { sourceId ->
            val next = (result[sourceId] ?: 0) + delta
            // Dropping zeros keeps the keys equal to the sources currently syncing, which staging
            // and the round check rely on.
            if (next > 0) {
                result[sourceId] = next
            } else {
                result.remove(sourceId)
            }
        }
        return result
    }
}
