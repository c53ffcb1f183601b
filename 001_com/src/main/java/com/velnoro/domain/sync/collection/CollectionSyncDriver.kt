package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.platform.auth.AuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private class PeriodicSyncLoop(
    private val syncConfig: CollectionSyncConfig,
    private val isBackingOff: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val canSync: () -> Boolean,
    private val requestSync: (trigger: String, requireForeground: Boolean) -> Unit,
) {
    suspend fun run() {
        if (!syncConfig.periodicEnabled) return
        while (currentCoroutineContext().isActive) {
            // The delay comes before the first check, so no periodic sync fires at start-up;
            // cancelling the scope ends the loop during the delay.
            delay(syncConfig.pollIntervalMillis)
            if (canSync() && isSyncAllowed() && !isBackingOff()) {
                requestSync("periodic", false)
            }
        }
    }
}

private class DebouncedCountLauncher(
    private val outboxDao: SyncOutboxDao,
    private val syncConfig: CollectionSyncConfig,
    private val canSync: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val requestSync: (trigger: String, requireForeground: Boolean) -> Unit,
    private val updatePendingCount: (Int) -> Unit,
    private val debugger: SyncDebugger,
    private val scope: CoroutineScope,
) {
    fun launch() {
        scope.launch {
            outboxDao.observeCount()
                .debounce(syncConfig.debounceMillis)
                .collect {
                    // The pending count is updated for every debounced value, even when syncing is
                    // not allowed.
                    updatePendingCount(it)
                    if (canSync() && isSyncAllowed()) {
                        val current = debugger.state.value
                        if (!current.isIdle) {
                            // The message is null when nothing is pending; the state is set only
                            // if it is not already idle.
                            debugger.showIdle(it, if (it > 0) "local changes pending upload" else null)
                        }
                    }
                    if (it > 0 && canSync() && isSyncAllowed()) {
                        requestSync("outbox", false)
                    }
                }
        }
    }
}

private class EventFlowLauncher(
    private val syncHook: CollectionSyncHook,
    private val scope: CoroutineScope,
    private val scheduleHint: (Long?) -> Unit,
    private val applyRemoteBatch: suspend (CollectionUpdate.Records) -> Unit,
) {
    fun launch() {
        scope.launch {
            // applyRemoteBatch suspends inside collect, so the next event waits until the current
            // batch is applied.
            syncHook.events().collect { update ->
                when (update) {
                    is CollectionUpdate.Records -> applyRemoteBatch(update)
                    is CollectionUpdate.Hint -> scheduleHint(update.highestServerSeq)
                }
            }
        }
    }
}

private class AuthStateCollector(
    private val refreshState: () -> Unit,
    private val isSignedIn: (AuthState) -> Boolean,
    private val canSyncWith: (AuthState) -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val flushPendingCaptures: suspend (String) -> Unit,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        refreshState()
        // The flush suspends and finishes before the sync request below, so captures flushed here
        // come before that sync.
        if (canSyncWith(value)) {
            flushPendingCaptures("auth-state")
        }
        if (isSignedIn(value)) {
            requestSync("auth-state", true)
        }
    }
}

private class TierCollector(
    private val refreshState: () -> Unit,
    private val isTierAllowed: () -> Boolean,
    private val canSync: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val flushPendingCaptures: suspend (String) -> Unit,
) : FlowCollector<UserTier> {
    override suspend fun emit(value: UserTier) {
        refreshState()
        if (isTierAllowed()) {
            flushPendingCaptures("entitlement")
        }
        if (canSync()) {
            requestSync("entitlement", true)
        }
    }
}

private class PlatformIdsCollector(
    private val canSync: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        // An empty set of ids never requests a sync.
        if (value.isNotEmpty() && canSync() && isSyncAllowed()) {
            requestSync("platform-sync", false)
        }
    }
}

private class ForegroundCollector(
    private val setForeground: (Boolean) -> Unit,
    private val canSync: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val refreshState: () -> Unit,
) : FlowCollector<Boolean> {
    // The first emitted value is ignored.
    private var skipNext = true

    override suspend fun emit(value: Boolean) {
        refreshState()
        // refreshState runs before this check, so the first value still refreshes state; only
        // later values can request a sync.
        if (skipNext) {
            skipNext = false
            return
        }
        if (value) {
            // Only a change to true reaches this point, and its sync request requires the
            // foreground.
            setForeground(false)
            if (canSync()) {
                requestSync("foreground", true)
            }
        }
    }
}

private class SuspendBlockRunner(private val block: suspend () -> Unit) {
    suspend fun run() = block()
}
