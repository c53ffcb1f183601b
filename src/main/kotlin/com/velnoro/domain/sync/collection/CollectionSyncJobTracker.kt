package com.velnoro.domain.sync.collection

import kotlin.time.Clock

/**
 * Tracks row progress and the remaining-row estimate of one collection sync
 * job at a time.
 */
class CollectionSyncJobTracker(
    private val largeMinRows: Long = 0L,
    private val largeMinOpenMs: Long = 0L,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Incremented only when start() opens a new job; the copy in openGeneration becomes the
    // snapshot id.
    private var generation = 0L
    private var openGeneration = 0L

    @Volatile var isOpen: Boolean = false
        private set

    private var rowsDone = 0L

    /** Rows staged during this job. */
    private var rowsStaged = 0L

    /** Rows still expected for this job; null when not known. */
    private var remainingEstimate: Long? = null
    private var remainingUnknown = false

    /** Estimated rows of extra work that is not counted elsewhere. */
    private var extraEstimate = 0L

    /** Rows always counted as remaining, on top of the target tail. */
    private var baseRows = 0L

    /** Optional target row count and how much of it has been worked off. */
    private var pendingTarget: Long? = null
    private var pendingDone = 0L
    private var startRows = 0L

    /** Rows still waiting in the outbound queue. */
    private var queuedRows = 0L
    private var lastReported: Long? = null
    private var startMs = 0L
    private var notified = false

    /**
     * Sets the remaining-row estimate. Null means the remainder is unknown,
     * which keeps the job incomplete instead of treating it as done.
     */
    fun setRemaining(remaining: Long?) {
        remainingEstimate = remaining?.coerceAtLeast(0L)
        // Tells an explicit unknown apart from an estimate never set; progress() reports only the
        // explicit unknown.
        remainingUnknown = remaining == null
    }

    fun getRemainingEstimate(): Long? = remainingEstimate

    private fun shouldNotify(batchRemaining: Long?): Boolean {
        // Large when done plus staged plus remaining reaches largeMinRows, or once the job has
        // been open largeMinOpenMs; with both at 0 every reported job is large.
        val totalRemaining = batchRemaining?.let { rowsDone + rowsStaged + it }
        if (totalRemaining != null && totalRemaining >= largeMinRows) return true
        return nowMs() - startMs >= largeMinOpenMs
    }

    /**
     * @param countIdenticalRemaining treat this call as progress even if the
     *   row total did not grow.
     * @param allowEmpty keep the job open even when nothing is estimated to remain.
     */
    fun update(countIdenticalRemaining: Boolean, allowEmpty: Boolean) {
        // Compares against the row total taken at the last start(), not the last update.
        val progressed = countIdenticalRemaining || rowsDone + rowsStaged > lastSnapshotRows
        val remaining = estimateRemaining()
        // An unknown remainder counts as work left.
        val hasRemaining = allowEmpty || (remaining ?: 1L) > 0L
        // Kept only on a stalled update with rows left, so progress() can skip an unchanged
        // estimate.
        lastReported = if (!progressed && remaining != null && remaining > 0L) remaining else null
        // The job closes on an update with no progress or with nothing left and allowEmpty false.
        isOpen = progressed && hasRemaining
    }

    private var lastSnapshotRows = 0L

    /** Counts finished rows and takes them off the remaining estimate. */
    fun recordRowsDone(rows: Int) {
        if (rows <= 0) return
        val n = rows.toLong()
        rowsDone += n
        // An unknown estimate stays null.
        remainingEstimate = remainingEstimate?.let { (it - n).coerceAtLeast(0L) }
    }

    /** Counts rows staged during this job. */
    fun recordStagedRows(rows: Int) {
        if (rows > 0) rowsStaged += rows.toLong()
    }

    /** Sets the base rows and the extra-row estimate. */
    fun setBaseline(extraRows: Int, deferredRows: Int) {
        baseRows = extraRows.coerceAtLeast(0).toLong()
        extraEstimate = deferredRows.coerceAtLeast(0).toLong()
    }

    /**
     * Sets a target row count. Rows staged from now on measure how fast the
     * target is worked off.
     */
    fun setTarget(totalRows: Long) {
        pendingTarget = totalRows.coerceAtLeast(0L)
        pendingDone = 0L
        // Baseline for estimateTail, which counts only rows staged after the target was set.
        startRows = rowsStaged + baseRows
    }

    /** Drops the target. */
    fun clearTarget() {
        pendingTarget = null
        pendingDone = 0L
    }
    fun getRowsTotal(): Long = rowsDone + rowsStaged
    fun recordPending(batchPending: Int) {
        if (batchPending > 0) pendingDone += batchPending.toLong()
    }

    fun setQueuedRows(queued: Long) {
        queuedRows = queued.coerceAtLeast(0L)
    }

    /** Takes rows off the queued count. */
    fun consumeQueued(rows: Int) {
        queuedRows = (queuedRows - rows).coerceAtLeast(0L)
    }

    fun hasTarget(): Boolean = pendingTarget != null
    fun hasQueuedRows(): Boolean = queuedRows > 0L

    fun start() {
        // Opens a new job with fresh counters unless one is already open; either
        // way the current row total becomes the progress baseline.
        if (!isOpen) {
            generation += 1L
            openGeneration = generation
            rowsDone = 0L
            rowsStaged = 0L
            remainingEstimate = null
            remainingUnknown = false
            extraEstimate = 0L
            baseRows = 0L
            pendingTarget = null
            pendingDone = 0L
            startRows = 0L
            queuedRows = 0L
            lastReported = null
            startMs = nowMs()
            notified = false
            isOpen = true
        }
        // Runs even for an open job, so a repeated start() moves the progress baseline.
        lastSnapshotRows = rowsDone + rowsStaged
    }

    /**
     * @return `null` when no job is open or there is nothing new to report.
     */
    fun progress(): CollectionSyncJobProgress? {
        if (!isOpen) return null
        val remaining = estimateRemaining()
        val knownRemaining = (remainingEstimate ?: 0L) + extraEstimate + baseRows
        // Worth reporting if rows were done or staged, the remainder is explicitly unknown, or a
        // known estimate changed since the stalled update.
        val hasWork = rowsDone + rowsStaged > 0L ||
            (remainingEstimate == null && remainingUnknown) ||
            (knownRemaining > 0L && remaining != lastReported)
        if (!hasWork) return null
        // Sticky: once large, the job stays large until the next job opens.
        notified = notified || shouldNotify(remaining)
        return CollectionSyncJobProgress(
            id = openGeneration,
            done = rowsDone + rowsStaged,
            remaining = remaining,
            isLarge = notified,
            receiving = (remainingEstimate ?: 0L) > 0L ||
                remainingUnknown || extraEstimate > 0L,
        )
    }

    fun stop() {
        isOpen = false
    }

    /**
     * Remaining target rows scaled by the staged rows per worked-off target row
     * (between 1 and 8), plus base and queued rows.
     */
    private fun estimateTail(): Long {
        val n = pendingTarget?.let { (it - pendingDone).coerceAtLeast(0L) }
            ?: return baseRows + queuedRows
        // No target rows worked off yet, so one row per remaining target row is assumed.
        if (pendingDone <= 0) return baseRows + n + queuedRows
        val elapsed = (rowsStaged + baseRows - startRows).coerceAtLeast(0L)
        // Example: target 100, pendingDone 20, 60 rows staged since the target gives perRow 3, so
        // the tail is base plus 240 plus queued.
        val perRow = (elapsed.toDouble() / pendingDone).coerceIn(1.0, 8.0)
        return baseRows + (n * perRow).toLong() + queuedRows
    }

    /** Total estimated remaining rows; null while the remainder is unknown. */
    fun estimateRemaining(): Long? =
        remainingEstimate?.let { it + extraEstimate + estimateTail() }

    private companion object
}
