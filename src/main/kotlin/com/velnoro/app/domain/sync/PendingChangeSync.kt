package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Counts each source's pending changes per tag in a background worker and hands the totals to
 * [syncAction], at most once per [debounce]. Counts are saved to [countRepository], at most once
 * per [sweepInterval], and restored from it when a source is first tracked.
 */
class PendingChangeSync(
    private val store: TagSnapshotRepository,
    private val policy: LibraryWriteGate,
    private val scope: CoroutineScope,
    private val syncAction: suspend (Source, PendingChangeCounts) -> Unit,
    private val countRepository: PendingCountStore?,
    private val debounce: Duration = defaultDebounce,
    private val sweepInterval: Duration = defaultSweepInterval,
    private val clock: TimeSource = TimeSource.Monotonic, ) {

    private val stateLock = Mutex()

    private val sources: MutableMap<Long, SourceState> = LinkedHashMap()

    /**
     * Shared by all sources.
     */
    private val countLock = Mutex()

    private val dispatchLock = Mutex()

    /** Per-source counting state; guarded by [stateLock]. */
    private class SourceState(
        var source: Source,
        var floor: Int,
    ) {
        /** Last count of each tag. */
        val tagCounts: MutableMap<String, Int> = LinkedHashMap()

        /** Whether [tagCounts] covers every tag of the source. */
        var complete: Boolean = false

        // Set on reset, failure, finished sweeps and restored complete counts. While set, a tag's
        // first count does not force a dispatch.
        var needsSave: Boolean = false

        /** Tags waiting to be counted, ahead of the sweep queue. */
        val pendingTags: LinkedHashSet<String> = LinkedHashSet(); val tagQueue: ArrayDeque<String> = ArrayDeque()
        var sweeping: Boolean = false
        // A full sweep is due whenever sweepCount is below generation; sweepCount is the
        // generation the last sweep loaded.
        var generation: Int = 0
        // Tag counts recorded at this value or above already cover the current sweep.
        var sweepCount: Int = 0

        /** Generation each tag was last counted for. */
        val requests: MutableMap<String, Int> = LinkedHashMap()
        // Null means no worker; it is cleared under stateLock when the worker finishes or fails.
        var job: Job? = null

        /** When counts were last passed to the sync action. */
        var deadline: TimeMark? = null

        /** Whether a dispatch was skipped because the last one was too recent. */
        var dispatchDeferred: Boolean = false

        /** When counts were last saved. */
        var lastTouch: TimeMark? = null

        /** The counted sum; until the counts are complete it is never below [floor]. */
        val totalCount: Int
            get() {
                val counted = tagCounts.values.sum()
                return if (complete) counted else maxOf(floor, counted)
            }

        fun snapshot(): RememberedCounts = RememberedCounts(complete, tagCounts.toMap())

        /** The counts to hand to the sync action; only tags with a positive count are listed. */
        fun counts(idle: Boolean): PendingChangeCounts {
            val counters = tagCounts.filter { it.value > 0 }
            // The last argument lists every known tag, including those counted as zero.
            return PendingChangeCounts(totalCount, counters, idle, needsSave, tagCounts.keys.toSet() )
        }
    }

    /** One step of a sweep, decided under [stateLock]. */
    private sealed interface SweepStep {
        data class Count(
            val tagId: String,
            val request: Int,
        ) : SweepStep

        data object StartSweep : SweepStep

        data object Done : SweepStep
    }

    /**
     * Records pending changes of [source]: a null [tags] asks for a full sweep, otherwise only the
     * given tags are counted again.
     */
    suspend fun recordPending(
        source: Source,
        tags: Set<String>?,
        floor: Int,
    ) {
        val (state, isNew) = acquireState(source, floor, restore = true)
        stateLock.withLock {
            // floor only matters when the tracker is created; for an existing source it is
            // ignored.
            if (tags == null) state.generation++ else state.pendingTags.addAll(tags)
            ensureWorkerRunning(state)
        }
        // A newly tracked source is reported right away.
        if (isNew) dispatchSync(state)
    }

    /**
     * Returns the tracker of [source], creating it when missing; the flag tells whether it was created.
     * With [restore], a new tracker starts from the counts saved in [countRepository].
     */
    private suspend fun acquireState(
        source: Source,
        floor: Int,
        restore: Boolean,
    ): Pair<SourceState, Boolean> {
        val existing = stateLock.withLock { sources[source.id] }
        // Saved counts are loaded outside the lock because loading suspends. If another caller
        // creates the tracker meanwhile, the re-check below keeps that tracker and the loaded
        // counts are discarded.
        val remembered = if (existing != null || !restore) null else countRepository?.load(source)
        return stateLock.withLock {
            val current = sources[source.id]
            val state = current ?: SourceState(source, floor).also { created ->
                sources[source.id] = created
                remembered?.let { counts ->
                    created.tagCounts.putAll(counts.byTag)
                    created.complete = counts.complete
                    created.needsSave = counts.complete
                }
                // A new tracker starts at generation 1 while sweepCount is 0, so its first worker
                // run always starts a full sweep.
                created.generation++
            }
            state.source = source
            state to (current == null)
        }
    }

    /** Drops all counts of [source] and starts a full sweep. */
    suspend fun resetSource(source: Source) {
        val state = acquireState(source, 0, restore = false).first
        stateLock.withLock {
            state.tagCounts.clear()
            state.complete = false
            state.needsSave = true
            state.floor = 0
            state.generation++
            ensureWorkerRunning(state)
        }
        // A reset is reported and saved at once, without waiting for sweepInterval.
        dispatchSync(state)
        save(state)
    }

    /** Queues [tag] of [source] to be counted again, clearing its count until then. */
    suspend fun recountTag(
        source: Source,
        tag: String,
    ) {
        val (state, isNew) = acquireState(source, 0, restore = true)
        val toDispatch = stateLock.withLock {
            val previous = state.tagCounts[tag] ?: 0
            // Only tags already known are zeroed, so the total never gains an entry before the tag
            // is counted.
            if (state.tagCounts.containsKey(tag)) {
                state.tagCounts[tag] = 0
            }
            state.pendingTags.add(tag)
            ensureWorkerRunning(state)
            // A tag whose count fell to zero changed the total, so it is reported; a new tracker
            // is reported too.
            state.takeIf { previous > 0 || isNew }
        } ?: return
        dispatchSync(toDispatch)
        maybeSave(toDispatch)
    }

    /** The positive tag counts of [source] once they are complete and no counting is going on, else null. */
    suspend fun settledCounts(source: Source): Map<String, Int>? =
        stateLock.withLock {
            sources[source.id]?.let { state ->
                if (state.complete && state.job == null && state.pendingTags.isEmpty()) {
                    state.tagCounts.filter { it.value > 0 }
                } else {
                    null
                }
            }
        }

    /** Stops tracking [source] and forgets its saved counts. */
    suspend fun evict(source: Source) {
        val removed = stateLock.withLock { sources.remove(source.id) }
        // Removal comes first so that saves by the cancelled worker fail the identity check in
        // save.
        removed?.job?.cancelAndJoin()
        try {
            countRepository?.clear(source)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger2.instance.errorWithThrowable("PendingChangeCounter", e) {
                "Failed to forget pending changes of ${source.type.name}: ${e.message}"
            }
        }
    }

    /** Starts the worker of [state] unless one is already active. */
    private fun ensureWorkerRunning(state: SourceState) {
        // A null or finished job gets a new worker; callers hold stateLock.
        if (state.job?.isActive != true) state.job = scope.launch { sweep(state) }
    }

    /** Runs the steps of [state] until nothing is left to count, then reports and saves the result. */
    private suspend fun sweep(state: SourceState) {
        try {
            while (true) {
                when (val step = nextStep(state)) {
                    SweepStep.Done -> {
                        flush(state)
                        save(state)
                        return
                    }
                    SweepStep.StartSweep -> startNextSweep(state)
                    is SweepStep.Count -> count(state, step)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger2.instance.errorWithThrowable("PendingChangeCounter", e) {
                "Failed to count pending changes of ${state.source.type.name}: ${e.message}"
            }
            val self = currentCoroutineContext()[Job]
            stateLock.withLock {
                // A newer worker may already own the state; its job and queue are left alone.
                if (state.job != null && state.job !== self) return@withLock
                state.job = null
                state.needsSave = true
                // Counts that were complete are no longer trusted, so the floor is dropped rather
                // than left stale above the counted sum.
                if (state.complete) {
                    state.floor = 0
                }
                state.complete = false
                state.sweeping = false
                state.tagQueue.clear()
            }
            flush(state)
        }
    }

    /** Passes the current counts of [state] to [syncAction] without throttling. */
    private suspend fun flush(state: SourceState) {
        dispatchLock.withLock {
            val counts = stateLock.withLock {
                // Clearing the deadline lets the next dispatchSync through without waiting for
                // debounce.
                state.deadline = null
                state.dispatchDeferred = false
                // Counts are reported idle only when no worker is assigned.
                state.counts(state.job == null)
            }
            syncAction(state.source, counts)
        }
    }

    private suspend fun nextStep(state: SourceState): SweepStep =
        stateLock.withLock {
            val tagId = state.pendingTags.firstOrNull()
            when {
                tagId != null -> {
                    state.pendingTags.remove(tagId)
                    SweepStep.Count(tagId, state.generation)
                }

                else -> {
                    // Skips queued tags already counted for the current sweep.
                    while (true) {
                        val tag = state.tagQueue.removeFirstOrNull() ?: break
                        val request = state.requests[tag] ?: -1
                        // A tag is skipped if it was already counted for this sweep's generation
                        // or a later one. For example, with sweepCount 3, a tag counted at request
                        // 3 is skipped, and one never counted (-1) is counted.
                        if (request < state.sweepCount) return@withLock SweepStep.Count(tag, state.generation)
                    }
                    if (state.sweeping) {
                        // A finished sweep has counted every tag of the source.
                        state.sweeping = false
                        state.complete = true
                        state.needsSave = true
                    }
                    if (state.sweepCount < state.generation) SweepStep.StartSweep else SweepStep.Done.also {
                        // job is cleared under the lock before returning, so ensureWorkerRunning
                        // can start a new worker while this one still flushes and saves.
                        state.job = null
                    }
                }
            }
        }

    /** Counts one tag and stores the result; a failed count queues the tag again. */
    private suspend fun count(
        state: SourceState,
        step: SweepStep.Count,
    ) {
        val counted = countLock.withLock {
            // Counts run one at a time for all sources and wait until no write is in progress.
            policy.stateView.first { !it.isWriting }
            var result: Int? = null
            store.forEachName(state.source, listOf(step.tagId)) { _, count -> result = count }
            // If the callback is never called, the value stays null and the tag is queued again
            // like a failed count.
            val value = result
            // A count is kept only if no write is in progress when it finishes.
            if (!policy.stateView.value.isWriting) value else null
        }
        val changed = stateLock.withLock {
            if (counted == null) {
                state.pendingTags.add(step.tagId)
                false
            } else {
                state.requests[step.tagId] = step.request
                val firstCount = !state.needsSave && !state.tagCounts.containsKey(step.tagId)
                val before = state.totalCount to (state.tagCounts[step.tagId] ?: 0)
                state.tagCounts[step.tagId] = counted
                // Comparing the (total, tag count) pair dispatches when either changes. A deferred
                // dispatch is sent on the next count. While needsSave is unset, a tag's first
                // count is sent even if it is zero.
                before != (state.totalCount to counted) || state.dispatchDeferred || firstCount
            }
        }
        if (changed) dispatchSync(state)
        maybeSave(state)
    }

    /** Loads the tag list for a new sweep and drops counts of tags that no longer exist. */
    private suspend fun startNextSweep(state: SourceState) {
        // The generation is read before the suspending tag load. If a full sweep is requested
        // while loading, sweepCount stays below generation and another sweep follows.
        val generation = stateLock.withLock { state.generation }
        val tags = store.namesFor(state.source)
        val removedAny = stateLock.withLock {
            state.sweepCount = generation
            state.sweeping = true
            state.tagQueue.clear()
            state.tagQueue.addAll(tags)
            // Counts and requests of tags that no longer exist are dropped.
            val removed = state.tagCounts.keys - tags
            for (tag in removed) {
                state.tagCounts.remove(tag)
                state.requests.remove(tag)
            }
            removed.isNotEmpty()
        }
        if (removedAny) dispatchSync(state)
    }

    /** Saves the counts of [state] unless they were saved within [sweepInterval]. */
    private suspend fun maybeSave(state: SourceState) {
        val due = stateLock.withLock {
            val mark = state.lastTouch
            mark == null || mark.elapsedNow() >= sweepInterval
        }
        if (!due) return
        save(state)
    }

    /** Saves the counts of [state] while it is still the tracker of its source. */
    private suspend fun save(state: SourceState) {
        val repository = countRepository ?: return
        val (source, counts) = stateLock.withLock {
            // An evicted or replaced tracker never writes, so a worker finishing after evict
            // cannot restore forgotten counts.
            if (sources[state.source.id] !== state) return
            // The save time is marked before writing, so a failed write still delays maybeSave by
            // sweepInterval.
            state.lastTouch = clock.markNow()
            state.source to state.snapshot()
        }
        try {
            repository.save(source, counts)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger2.instance.errorWithThrowable("PendingChangeCounter", e) {
                "Failed to save pending changes of ${source.type.name}: ${e.message}"
            }
        }
    }

    /** Passes the counts of [state] to [syncAction], or marks them deferred if the last dispatch was within [debounce]. */
    private suspend fun dispatchSync(state: SourceState) {
        // Lock order is dispatchLock, then stateLock. This keeps sync action calls in snapshot
        // order. stateLock is never held while taking dispatchLock.
        dispatchLock.withLock {
            val counts = stateLock.withLock {
                val mark = state.deadline
                if (mark != null && mark.elapsedNow() < debounce) {
                    // A deferred dispatch is sent by the next changed count or by flush.
                    state.dispatchDeferred = true
                    null
                } else {
                    state.deadline = clock.markNow()
                    state.dispatchDeferred = false
                    state.counts(false)
                }
            }
            if (counts != null) {
                syncAction(state.source, counts)
            }
        }
    }

    private companion object {
        private val defaultDebounce: Duration = 150.milliseconds
        private val defaultSweepInterval: Duration = 5.seconds
    }
}
