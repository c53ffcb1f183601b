/*
 * Sends match evidence to a unified observation submitter, after dropping any evidence that
 * `SourceTypeChecks.isOpenSubsonic` flags. `submitInBackground` filters the list and launches
 * `submitBatch` on the configured scope, ignoring its result. `submitBatch` filters again and
 * suspends until the unified submitter answers. Both the scope and the unified submitter are
 * nullable. When either is missing, the code logs a warning and drops the evidence instead of
 * throwing. The secondary constructor fills the other dependencies with a no-op match submitter,
 * no cache and a new hasher.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MatchAttemptSubmitter(
    private val submitter: MatchSubmitter,
    private val cache: ObservationReceiptCache?,
    private val buffer: ObservationHasher,
    private val scope: CoroutineScope?,
    val logger: Logger2,
    private val unifiedSubmitter: UnifiedObservationSubmitter?,
) {
    companion object {
        private fun backgroundScopeMissingMessage(): String {
            return "Search observation submission skipped because no background scope is configured"
        }

        private fun unifiedSubmitterMissingMessage(): String {
            return "Search observation submission skipped because the unified submitter is not configured"
        }
    }

    constructor(
        unifiedSubmitter: UnifiedObservationSubmitter,
        scope: CoroutineScope,
        logger: Logger2,
    ) : this(
        submitter = MatchSubmitter.NoOpMatchSubmitter,
        cache = null,
        buffer = ObservationHasher(),
        scope = scope,
        logger = logger,
        unifiedSubmitter = unifiedSubmitter,
    )

    /**
     * Filtering before launching means an empty or all-OpenSubsonic list never starts a coroutine.
     */
    fun submitInBackground(evidenceList: List<MatchEvidence>) {
        val observableEvidence = evidenceList.filterNot(SourceTypeChecks::isOpenSubsonic)
        if (observableEvidence.isEmpty()) return
        val launchScope =
            scope ?: run {
                logger.warn("MatchAttemptSubmitter") { backgroundScopeMissingMessage() }
                // This `return` leaves `submitInBackground` itself, not only the `run` block.
                return
            }
        launchScope.launch {
            submitBatch(observableEvidence)
        }
    }

    suspend fun submitBatch(evidenceList: List<MatchEvidence>): ObservationBatchResult {
        // The list is filtered again here because callers can invoke `submitBatch` directly,
        // without going through `submitInBackground`.
        val observableEvidence = evidenceList.filterNot(SourceTypeChecks::isOpenSubsonic)
        if (observableEvidence.isEmpty()) {
            // An empty input gives an empty result without touching the submitter and without
            // logging a warning.
            return ObservationBatchResult(emptyList())
        }
        val unifiedSubmitter =
            unifiedSubmitter ?: run {
                logger.warn("MatchAttemptSubmitter") { unifiedSubmitterMissingMessage() }
                return ObservationBatchResult(emptyList())
            }
        return unifiedSubmitter.submitObservations(observableEvidence)
    }
}
