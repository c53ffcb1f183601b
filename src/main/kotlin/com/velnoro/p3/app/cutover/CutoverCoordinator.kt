package com.velnoro.p3.app.cutover

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.migration.MigrationGate
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Switches reads from [ReadMode.Legacy] to [ReadMode.Current] exactly once,
 * when every required migration gate is done and the supplied [CutoverState]
 * reports ready.
 *
 * The in-process state is exposed through [readMode]; the cross-restart
 * sentinel is the `post_cutover.v2` preference row.
 */
class CutoverCoordinator(
  private val gate: MigrationGate,
  private val preferences: PreferencesDao,
  private val requiredGates: Set<String>,
) {
  /**
   * Starts at Legacy and is only ever set to Current.
   */
  private val readModeState: MutableStateFlow<ReadMode> = MutableStateFlow(ReadMode.Legacy)
  val readMode: StateFlow<ReadMode> = readModeState.asStateFlow()

  // Guards the launch, fire and boot-fold state below.
  private val mutex: Mutex = Mutex()
  private var cutoverFired: Boolean = false
  private var cutoverJob: Job? = null

  // Settlement latch: resolveReadMode is a one-shot boot-fold. Once it has
  // settled, later callers return the cached snapshot without DB work.
  private val cutoverDone = MutableStateFlow(false)

  /**
   * Resolves the boot read mode, then launches a coroutine that combines
   * [MigrationGate.allReady] with [CutoverState.cutoverState] and fires the
   * cutover once both are true.
   *
   * Idempotent: returns null if the cutover already fired, or the running
   * [Job] if one is still active.
   *
   * @param scope caller-supplied [CoroutineScope] the observer runs in.
   */
  suspend fun launchCutover(scope: CoroutineScope, state: CutoverState): Job? {
    // A boot-time Current sets cutoverFired here, so no observer is launched.
    resolveReadMode()
    mutex.withLock {
      if (cutoverFired) return null
      if (cutoverJob?.isActive == true) return cutoverJob
    }

    // Launched outside the lock: with UNDISPATCHED the body may reach fireCutover at once, and
    // Mutex is not reentrant.
    val job: Job =
      scope.launch(start = CoroutineStart.UNDISPATCHED) {
        val combined: Flow<Boolean> =
          combine(gate.allReady(requiredGates), state.cutoverState) { gates, noNonTerminal ->
            gates && noNonTerminal
          }
        combined.first { ready -> ready }
        fireCutover(reason = "idle-cutover")
      }
    // The observer may already have fired while running undispatched.
    mutex.withLock {
      // Under UNDISPATCHED the observer runs inline until its first suspension, so it can already
      // have fired and cleared cutoverJob; storing the job then would leave a stale reference.
      if (!cutoverFired) {
        cutoverJob = job
      }
    }
    return job
  }

  /**
   * Boot entry point. Resolves the initial [ReadMode] for this process.
   *
   * Returns Current when the `post_cutover.v2` sentinel is already done, or
   * when every required gate is done on disk (the sentinel is then written).
   * Otherwise the mode stays Legacy until the cutover observer fires.
   */
  suspend fun resolveReadMode(): ReadMode {
    // Settlement latch (see field doc): once the phase is settled the
    // snapshot is constant and further callers skip the DB work + mutex.
    if (cutoverDone.value) return readModeState.value
    val reason: String? =
      if (cutoverFired) {
        null
      } else if (preferences.get("post_cutover.v2") == "done") {
        "post_cutover.v1=done already"
      } else if (!gate.snapshotAll(requiredGates)) {
        null
      } else {
        // All gates done on disk; write the sentinel directly.
        preferences.upsert(UserPreferenceEntity("post_cutover.v2", "done"))
        "all required migration gates are already done"
      }
    // The DB work above runs unlocked; concurrent callers meet here and only the first one settles
    // the latch.
    mutex.withLock {
      if (!cutoverDone.value) {
        // fireCutover may have run while the sentinel was being read, so the flag is checked again
        // under the lock.
        if (reason != null && !cutoverFired) {
          readModeState.value = ReadMode.Current
          cutoverFired = true
          logger.info(TAG) {
            "Boot in Current mode — $reason."
          }
        }
        // Set even when the mode stays Legacy; after this, only fireCutover changes the mode.
        cutoverDone.value = true
      }
    }
    return readModeState.value
  }

  private suspend fun fireCutover(reason: String): Boolean {
    return mutex.withLock {
      // A repeat call returns true without writing the sentinel again.
      if (cutoverFired) return true
      // Persist the sentinel before flipping the flow.
      preferences.upsert(
        UserPreferenceEntity("post_cutover.v2", "done"),
      )
      readModeState.value = ReadMode.Current
      cutoverFired = true
      // This usually runs inside the observer job itself; cancel only marks it, and the lines
      // below still run because they do not suspend.
      cutoverJob?.cancel()
      cutoverJob = null
      logger.info(TAG) {
        "Cutover fired (reason=$reason). All migration-aware reads now serve Current."
      }
      return@withLock true
    }
  }

  companion object {
    private const val TAG: String = "CutoverCoordinator"
    private val logger: Logger2
      get() = Logger2.getLogger()
  }
}
