package com.velnoro.app.domain.sync

import kotlin.math.max

/**
 * Tracks and calculates sync progress with dynamic adjustment.
 *
 * Progress is measured in two phases:
 * 1. Fetching - discovering playlists from the source
 * 2. Processing - syncing discovered playlists
 *
 * The total count is the max count once set, otherwise the largest of the known
 * list count, the expected count and the processed count. While neither a max nor
 * an expected count is known and fetching is not complete, one extra item is assumed.
 */
class SyncProgress(
    fetchWeight: Float,
    knownListIds: Set<String>,
) {
    private val fetchWeight = fetchWeight.coerceIn(0f, 1f)
    private val knownListIds = knownListIds.toMutableSet()
    private val fetchedIds = mutableSetOf<String>()
    private var bestRatio: Float? = null
    private var expectedCount: Int? = null
    private var maxCount: Int? = null
    private var processed: Int = 0
    private var complete = false
    private var finished = false
    private var progress = 0f

    /**
     * Returns true if we have enough information to calculate progress.
     */
    fun hasProgress(): Boolean = knownListIds.isNotEmpty() || bestRatio != null || expectedCount.orDefault() > 0 || maxCount.orDefault() > 0

    /**
     * Returns the current processed count.
     */
    fun getProcessedCount(): Int = processed

    /**
     * Returns the total count for progress calculation.
     */
    fun getTotalCount(): Int {
        // A max count wins even when processed exceeds it. The ratio is then capped at 1 by the
        // coerce.
        if (maxCount != null) return maxCount!!
        return maxOf(knownListIds.size, expectedCount.orDefault(), processed)
    }

    fun recordRatio(fetched: Int?, total: Int?) {
        // A missing or non-positive total is ignored, and a lower ratio never replaces a higher
        // one.
        if (fetched == null || total == null || total <= 0) return
        val ratio = (fetched.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        bestRatio = maxOf(bestRatio ?: 0f, ratio)
    }

    fun setExpectedCount(count: Int) {
        expectedCount = count.coerceAtLeast(0)
    }

    fun addKnownId(id: String) {
        knownListIds.add(id)
        fetchedIds.add(id)
    }

    fun setMaxCount(count: Int) {
        maxCount = count.coerceAtLeast(0)
    }

    fun addProcessed(count: Int) {
        processed += count
    }

    fun markComplete() {
        complete = true
    }

    fun markFinished() {
        finished = true
        // Finishing raises processed to the total, so the processed count matches the total
        // afterwards.
        processed = maxOf(processed, getTotalCount())
    }

    /**
     * Returns the current overall progress.
     */
    fun getProgress(): Float {
        val next = if (finished) {
            1f
        } else {
            val fetchProgress = computeFetchedRatio()
            val processedProgress = computeProcessedRatio()
            fetchWeight * fetchProgress + (1f - fetchWeight) * processedProgress
        }
        // Progress never moves backwards. If the total grows later, the returned value holds at
        // its earlier peak.
        progress = maxOf(progress, next.coerceIn(0f, 1f))
        return progress
    }

    private fun computeFetchedRatio(): Float {
        if (complete) return 1f
        bestRatio?.let { return it }
        val fetched = fetchedIds.size
        // With no expected count, one more list than seen is assumed. For example, 3 fetched gives
        // 3/(3+1) = 0.75, so fetching never reads complete early.
        val expected = expectedCount ?: (maxOf(knownListIds.size, fetched) + 1)
        if (expected <= 0) return 0f
        return (fetched.toFloat() / expected.toFloat()).coerceIn(0f, 1f)
    }

    private fun computeProcessedRatio(): Float {
        val total = getTotalCount()
        if (total <= 0) return 0f
        // Adding one while the end is unknown keeps this phase below 1. For example, 4 processed
        // of 4 known gives 4/5 = 0.8.
        val effectiveTotal = if (maxCount == null && expectedCount == null && !complete) {
            total + 1
        } else {
            total
        }
        return (processed.toFloat() / effectiveTotal.toFloat()).coerceIn(0f, 1f)
    }

    private fun Int?.orDefault(): Int = this ?: 0
}
