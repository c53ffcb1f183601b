package com.velnoro.p3.data.room

import androidx.room3.RoomDatabase
import androidx.room3.useWriterConnection
import com.velnoro.p3.app.cutover.CutoverState
import com.velnoro.p3.logging.Logger
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Size limit for the WAL file: 64 MiB.
 */
const val WAL_SIZE_LIMIT_BYTES = 64L * 1024L * 1024L

/**
 * Idle-only WAL checkpoint. Issues `PRAGMA wal_checkpoint(TRUNCATE)` only when the app is idle
 * (per [CutoverState]) and no restore is in progress.
 *
 * The idle signal and [restoreActive] are combined and passed through `distinctUntilChanged`, so
 * each transition into "idle and not restoring" triggers one [compactIfDue]. After a complete
 * TRUNCATE the time is recorded on [clock]; later cycles skip until [minInterval] has elapsed.
 */
class WalCompactor internal constructor(
    private val checkpoint: suspend () -> WalCheckpointResult,
    private val restoreActive: Flow<Boolean>,
    private val minInterval: Duration = DEFAULT_MIN_INTERVAL,
    private val clock: () -> Instant = { Clock.System.now() }
) {

    /** Production-wiring constructor. Checkpoints [database] via [truncateWal]. */
    constructor(
        database: RoomDatabase,
        restoreActive: Flow<Boolean>
    ) : this(
        checkpoint = { truncateWal(database) },
        restoreActive = restoreActive
    )

    private var job: Job? = null
    // Null until the first complete truncate, so the first cycle always runs.
    private var lastCompleteAt: Instant? = null

    /**
     * Start the idle collector in [scope], or return the already running [Job] so the caller can
     * cancel it on teardown.
     */
    fun start(scope: CoroutineScope, idle: CutoverState): Job {
        val existing = job
        // Only a live job is reused; a completed or cancelled one is replaced by a new collector.
        if (existing != null && existing.isActive) return existing
        val collectorJob = scope.launch {
            combine(idle.cutoverState, restoreActive) { idleNow, restoring ->
                idleNow && !restoring
            }
                .distinctUntilChanged()
                .filter { it }
                .collect { compactIfDue() }
        }
        job = collectorJob
        return collectorJob
    }

    /**
     * One idle cycle: honours [minInterval] relative to the last complete TRUNCATE, then runs the
     * checkpoint once. A non-busy result records the time on [clock]; a busy result is not treated
     * as a complete truncate, so the next cycle retries. Failures are logged and swallowed;
     * cancellation is rethrown.
     */
    suspend fun compactIfDue() {
        val now = clock()
        val last = lastCompleteAt
        // With the 10-minute default, a truncate completed at minute 0 makes an idle cycle at
        // minute 4 return here; one at minute 10 runs.
        if (last != null && (now - last) < minInterval) return

        val result = try {
            checkpoint()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.warn(TAG) { "WAL checkpoint failed: ${e.message}" }
            return
        }

        // A busy result leaves lastCompleteAt unchanged, so the next idle transition retries
        // without waiting out minInterval.
        if (result.busy) {
            logger.info(TAG) { "WAL checkpoint busy; retrying at next idle ($result)" }
        } else {
            // Records the time taken before the checkpoint started, not when it finished.
            lastCompleteAt = now
            logger.info(TAG) { "WAL truncated ($result)" }
        }
    }

    companion object {
        private const val TAG = "WalCompactor"
        val DEFAULT_MIN_INTERVAL: Duration = 10.minutes
        private val logger: Logger get() = Logger.get()

        /**
         * Runs `PRAGMA wal_checkpoint(TRUNCATE)` on the writer connection. `busy_timeout` is set
         * to 0 first so the checkpoint fails fast instead of waiting on other connections, and the
         * previous value is restored afterwards, even on failure or cancellation. Returns the
         * checkpoint's (busy, log size, checkpointed) triple as a [WalCheckpointResult].
         */
        suspend fun truncateWal(database: RoomDatabase): WalCheckpointResult =
            database.useWriterConnection { transactor ->
                val previousBusyTimeout = transactor.usePrepared("PRAGMA busy_timeout") { stmt ->
                    if (stmt.step()) stmt.getLong(0) else 0L
                }
                // Set before the try, so a failure here skips the restore; busy_timeout has not
                // changed yet.
                transactor.usePrepared("PRAGMA busy_timeout=0") { stmt -> stmt.step() }
                try {
                    transactor.usePrepared("PRAGMA wal_checkpoint(TRUNCATE)") { stmt ->
                        stmt.step()
                        WalCheckpointResult(
                            busy = stmt.getLong(0) != 0L,
                            logFrames = stmt.getLong(1),
                            checkpointedFrames = stmt.getLong(2)
                        )
                    }
                } finally {
                    // NonCancellable lets the restore run even after cancellation; otherwise the
                    // suspending call here would throw and leave the writer connection with
                    // busy_timeout 0.
                    withContext(NonCancellable) {
                        transactor.usePrepared(
                            "PRAGMA busy_timeout=$previousBusyTimeout"
                        ) { stmt -> stmt.step() }
                    }
                }
            }
    }
}
