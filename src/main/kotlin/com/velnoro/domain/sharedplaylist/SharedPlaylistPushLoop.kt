package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.platform.auth.AuthState
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Turns the local shared-list store into a sync loop.
 *
 * The loop only runs while the caller is on the paid tier and at least
 * one shared list exists. Local change signals are turned into push
 * attempts; a loop that fails with a non-cancellation exception is
 * logged and restarted after [Defaults.retryDelay].
 */
public class SharedPlaylistPushLoop(
    private val localStore: SharedPlaylistLocalStore,
    private val syncClient: SharedPlaylistSyncClient,
    private val auth: AuthRepository,
    private val logger: Logger,
) {
    /** Tunable time knobs. */
    public data class Defaults(
        /** How long the coordinator waits to coalesce a burst of local edits. */
        val pushDebounce: Duration = 500.milliseconds,
        /**
         * Back-off delay before restarting a loop that crashed with a
         * non-cancellation exception.
         */
        val retryDelay: Duration = 5.seconds,
    )

    /**
     * Kick off the sync loop. The caller owns [scope]'s lifecycle;
     * cancelling [scope] ends every coroutine started here.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    public fun start(scope: CoroutineScope) {
        // The tier cached on the account wins; otherwise fall back to the tier of the signed-in state.
        val isPaid =
            combine(auth.tier, auth.authState) { tier, state ->
                val effectiveTier = tier ?: (state as? AuthState.SignedIn)?.tier
                // If neither source has a tier, the list is treated as unpaid.
                effectiveTier == UserTier.PAID
            }
        val hasSharedLists = localStore.listNames().mapLatest { names -> names.isNotEmpty() }
        val activeListName = localStore.activeTag().map { tag: Tag? -> tag?.name }
        val gatedListName =
            combine(isPaid, activeListName, hasSharedLists) { paid, name, hasLists ->
                if (paid && hasLists) name else null
            }
        scope.launch {
            // collectLatest cancels the running sync loop whenever the gated name changes, so
            // losing the paid tier or the last list stops syncing, and switching the active list
            // restarts the loop.
            gatedListName.collectLatest { name ->
                if (name == null) return@collectLatest
                // The name only gates the loop; collectPendingSync pushes every list, whatever is
                // active.
                runRestarting("pendingSync") { collectPendingSync() }
            }
        }
    }

    /** Push one named list's current state. */
    public suspend fun syncOne(playlistName: String): SharedPlaylistSyncResult {
        // A list with no stored state gives CannotReach without a network call.
        val state = localStore.getStateFor(playlistName) ?: return SharedPlaylistSyncResult.CannotReach
        val response = syncClient.syncPlaylist(state.localTracks)
        when (response) {
            is SharedPlaylistSyncResult.Synced -> localStore.recordPushed(playlistName, response.info)
            // Unchanged and HTTP failures leave local state alone; the next
            // push attempt retries.
            else -> Unit
        }
        return response
    }

    /**
     * Map the store's change signals to `Flow<Unit>`. The name itself is
     * dropped because the sync loop re-reads the store at flush time.
     */
    private fun Flow<String>.asChangeSignalFlow(): Flow<Unit> = map { Unit }

    // --- Helpers ---------------------------------------------------------

    @OptIn(FlowPreview::class)
    private suspend fun collectPendingSync() {
        localStore
            .changeSignals()
            .asChangeSignalFlow()
            .debounce(DEFAULTS.pushDebounce)
            .collect {
                // Takes one snapshot of the names and pushes them one at a time. A throw here ends
                // the collection, and runRestarting subscribes again after the retry delay.
                localStore.listNames().first().forEach { name -> syncOne(name) }
            }
    }

    /**
     * Run [block] in a loop, restarting it whenever it throws an
     * unexpected exception. Returns once [block] completes normally.
     * Cancellation is re-thrown immediately so the loop terminates
     * cleanly. [tag] is used for log context only.
     */
    private suspend fun runRestarting(tag: String, block: suspend () -> Unit) {
        coroutineScope {
            while (isActive) {
                try {
                    block()
                    // Reached only if the change-signal flow completes. The loop then ends without
                    // restarting.
                    return@coroutineScope
                } catch (e: CancellationException) {
                    // CancellationException is itself an Exception, so this catch must come first,
                    // or a cancelled loop would be logged and restarted.
                    throw e
                } catch (e: Exception) {
                    logger.warn("SharedPlaylistPushLoop", e) {
                        "Shared lists: $tag failed; restarting in ${DEFAULTS.retryDelay}"
                    }
                    delay(DEFAULTS.retryDelay)
                }
            }
        }
    }

    private companion object {
        private val DEFAULTS = Defaults()
    }
}
