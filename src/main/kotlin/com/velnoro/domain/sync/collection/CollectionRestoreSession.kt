/*
 * Immutable record of one restore run that is updated by copying. It holds completion flags for
 * the snapshot loop and inbox apply, plus expected and applied counts keyed by instance id and
 * then by entity key. Derived properties compare the two maps to find unfinished instances and
 * decide overall completion.
 */
package com.velnoro.domain.sync.collection

data class CollectionRestoreSession(
    val startedAgainstEmptyLibrary: Boolean,
    val revealedEarly: Boolean = false,
    val snapshotLoopComplete: Boolean = false,
    val inboxApplyComplete: Boolean = false,
    val expectedByInstance: Map<String, Map<String, Long>> = emptyMap(),
    val appliedByInstance: Map<String, Map<String, Long>> = emptyMap()
) {
    val needsReveal: Boolean
        get() = startedAgainstEmptyLibrary && !revealedEarly

    val hasExpected: Boolean
        get() = expectedByInstance.isNotEmpty()

    val isIncomplete: Boolean
        get() = !snapshotLoopComplete || !inboxApplyComplete

    val unfinishedInstances: Set<String>
        get() = expectedByInstance.keys.filterTo(mutableSetOf()) { instanceId -> !isInstanceDone(instanceId) }

    val unfinishedWithApplied: Set<String>
        get() = unfinishedInstances.filterTo(mutableSetOf()) { instanceId -> hasAppliedTrackKeys(instanceId) }

    val isComplete: Boolean
        get() = snapshotLoopComplete &&
            inboxApplyComplete &&
            (!hasExpected || unfinishedInstances.isEmpty())

    /**
     * An instance with no expected entry counts as done. Otherwise every expected key needs an
     * applied count at least as high, with a missing count read as zero. For example, expected {k:
     * 3} against applied {k: 2} is not done.
     */
    fun isInstanceDone(instanceId: String): Boolean {
        val expected = expectedByInstance[instanceId] ?: return true
        val applied = appliedByInstance[instanceId].orEmpty()
        return expected.all { (key, target) -> applied[key].orZero() >= target }
    }

    private fun hasAppliedTrackKeys(instanceId: String): Boolean {
        val applied = appliedByInstance[instanceId] ?: return false
        return CollectionSourceMapper.trackScopedKeys.any { key -> applied[key].orZero() > 0L }
    }

    private fun Long?.orZero(): Long = this ?: 0L
}
