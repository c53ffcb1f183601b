/*
 * Turns match evidence into deduplicated observations and delivers them in the background,
 * completing one deferred per queued item. dispatchPending resolves local track keys, builds and
 * fingerprints each observation, claims unseen fingerprints in the receipt cache, and appends the
 * claimed items to a shared queue guarded by a mutex. A single delivery loop, started on demand in
 * the given scope, drains the queue in batches of up to 100, paces successful batches and puts
 * rate-limited batches back at the front with backoff. Each settled batch turns acknowledged
 * claims into receipts and releases the rest; items that are never delivered have their claims
 * released and their deferreds completed with null.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Submits observations through the unified endpoint, falling back to legacy reports when it is unsupported. */
class UnifiedObservationSubmitter(
    private val matchSubmitter: MatchSubmitter,
    private val idResolver: SourceTrackLookup,
    private val clientInstanceIdLoader: ClientInstanceIdLoader,
    private val receiptCache: ObservationReceiptCache,
    private val hasher: ObservationHasher,
    private val scope: CoroutineScope,
    private val logger: Logger2,
) {
    /**
     * Suspends until every queued item is settled by the delivery loop; items with no server
     * result, and items dropped before queuing, are left out of the batch result.
     */
    suspend fun submitObservations(evidence: List<MatchEvidence>): ObservationBatchResult =
        ObservationBatchResult(
            dispatchPending(evidence)
                .awaitAll()
                .filterNotNull(),
        )

    /**
     * Guards both pending and flushJob, so checking for an empty queue and clearing flushJob
     * happen as one step with respect to dispatchPending.
     */
    private val mutex = Mutex()
    private val pending = ArrayDeque<PendingItem>()
    /**
     * Non-null while a delivery loop owns the queue; the loop sets it back to null under the mutex
     * when it exits, so the next dispatch starts a new one.
     */
    private var flushJob: Job? = null

    /**
     * Prepares and enqueues observations without waiting for server receipts.
     *
     * The returned deferreds are completed by the delivery loop, or with null
     * when the scope is no longer active.
     */
    suspend fun dispatchPending(evidence: List<MatchEvidence>): List<Deferred<ObservationItemResult?>> {
        if (evidence.isEmpty()) return emptyList()
        // Collects every local key across all evidence so they can be resolved in one bulk lookup
        // instead of one lookup per event.
        val localKeys = evidence
            .flatMap { event ->
                when (event) {
                    is MatchEvidence.SearchAttempt -> listOfNotNull(event.subject as? TrackKey.Local)
                    is MatchEvidence.MatchAssertion -> listOfNotNull(
                        event.left as? TrackKey.Local,
                        event.right as? TrackKey.Local,
                    )
                    is MatchEvidence.MetadataField -> listOfNotNull(event.subject as? TrackKey.Local)
                }
            }
            .distinct()
        val subjectIds = if (localKeys.isEmpty()) emptyMap() else {
            idResolver.resolveSubjectKeys(localKeys)
        }

        // Events whose subject cannot be resolved are dropped here; the same namespace and
        // fingerprint pair within one call is kept only once.
        val prepared = evidence
            .mapNotNull { prepareObservation(it, subjectIds) }
            .distinctBy { it.fingerprint.namespace to it.fingerprint.fingerprint }
        if (prepared.isEmpty()) return emptyList()

        // Only fingerprints the cache reports as unseen are claimed and queued, so evidence
        // already received or already in flight is silently skipped and gets no deferred.
        val claimed = receiptCache.filterUnseen(prepared.map { it.fingerprint })
        val claimedKeys = claimed.fingerprints.map { it.namespace to it.fingerprint }.toSet()
        val queued = prepared
            .filter { (it.fingerprint.namespace to it.fingerprint.fingerprint) in claimedKeys }
            .map { PendingItem(it, CompletableDeferred()) }
        if (queued.isEmpty()) return emptyList()

        val enqueued = mutex.withLock {
            // Once the scope is inactive a launched loop would never run, so the items are not
            // queued and are failed below instead.
            if (!scope.isActive) {
                false
            } else {
                pending.addAll(queued)
                // Launches a loop only if none is running; an existing loop will reach these items
                // because it rechecks the queue under the same lock before exiting.
                if (flushJob == null) flushJob = scope.launch { runDeliveryLoop() }
                true
            }
        }

        // The scope is gone: release the claims and complete callers with null.
        if (!enqueued) failPending(queued)
        return queued.map { it.result }
    }

    private suspend fun runDeliveryLoop() {
        // Holds the batch currently taken out of the queue until it is settled or requeued, so the
        // catch block can fail exactly the items that are in neither state.
        var batch: List<PendingItem> = emptyList()
        var retryDelayMs = INITIAL_RETRY_MS
        try {
            while (true) {
                batch = mutex.withLock {
                    if (pending.isEmpty()) {
                        flushJob = null
                        // Returns from runDeliveryLoop itself while still holding the lock, so no
                        // dispatch can add items between the emptiness check and clearing
                        // flushJob.
                        return
                    }
                    val size = minOf(MAX_BATCH_SIZE, pending.size)
                    // Takes items from the front in queue order; for example 250 queued items are
                    // sent as batches of 100, 100 and 50.
                    List(size) { pending.removeFirst() }
                }
                coroutineScope {
                    // Keeps successful batches apart; cancelled when the batch is requeued.
                    val pacing = launch { delay(pacingDelayFor(batch.size)) }
                    val retryAfterMs = deliverPending(batch)
                    if (retryAfterMs == -1L) {
                        retryDelayMs = INITIAL_RETRY_MS
                        // Settled, so a cancellation during the pacing wait must not release it.
                        batch = emptyList()
                    } else {
                        pacing.cancel()
                        // A server-supplied wait takes precedence over the local backoff; either
                        // is clamped below, so a retry-after of 100 ms waits 250 ms.
                        val waitMs = retryAfterMs ?: retryDelayMs
                        logger.debug(Tag) {
                            "Observation batch rate limited; retrying ${batch.size} item(s) in ${waitMs}ms"
                        }
                        mutex.withLock {
                            // Adding the reversed batch to the front one item at a time restores
                            // the batch's original order ahead of newer items.
                            batch.asReversed().forEach { pending.addFirst(it) }
                        }
                        // Requeued items are in pending again, so they must not also be failed
                        // from batch if cancellation arrives during the wait.
                        batch = emptyList()
                        // Backoff grows 2000, 4000, 8000, 16000, 32000 ms and then stays at 60000;
                        // any settled batch resets it to 2000.
                        retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
                        delay(waitMs.coerceIn(250L, MAX_RETRY_MS))
                    }
                    pacing.join()
                }
                batch = emptyList()
            }
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                logger.errorWithThrowable(Tag, error) { "Observation delivery worker failed" }
            }
            // Cleanup runs uncancellable so claims are released and waiting callers complete with
            // null even when the loop was cancelled.
            withContext(NonCancellable) {
                val remaining = mutex.withLock {
                    flushJob = null
                    val snapshot = pending.toList()
                    pending.clear()
                    snapshot
                }
                failPending(batch + remaining)
            }
            // Cancellation is rethrown to keep structured concurrency; any other failure ends the
            // loop after cleanup, and the next dispatch launches a fresh one.
            if (error is CancellationException) throw error
        }
    }

    /**
     * Delivers one batch. Returns -1 once the batch is settled, otherwise the delay
     * before retrying it (null for the default backoff).
     */
    private suspend fun deliverPending(batch: List<PendingItem>): Long? {
        // Built before submission so the same claim is settled whatever path the submission takes.
        val claimed = ObservationDedupeClaim(batch.map { it.item.fingerprint })
        val results: List<ObservationItemResult> = try {
            val unifiedResult = matchSubmitter.submitObservationBatch(
                ObservationBatchSubmission(
                    clientInstanceId = clientInstanceIdLoader.fetchClientInstanceId(),
                    observations = batch.map { it.item.envelope },
                ),
            )
            // A null result settles the batch with no results, which releases every claim and
            // completes each caller with null.
            if (unifiedResult == null) {
                logger.debug(Tag) { "Unified observation endpoint unavailable; released ${batch.size} item(s)" }
                emptyList()
            } else {
                logger.debug(Tag) {
                    "Unified observations=${batch.size}, acknowledged=${acknowledgedCount(unifiedResult.results)}"
                }
                unifiedResult.results
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: RateLimitedException) {
            // Returns before settleReceipts, so the batch keeps its claims while it waits in the
            // queue for retry.
            return error.retryAfterMs
        } catch (error: MatchCacheException) {
            // A match cache failure falls back to the legacy endpoints; only observations those
            // endpoints accept count as acknowledged.
            try {
                reportMatchOutcomes(batch.map { it.item })
            } catch (fallbackError: CancellationException) {
                throw fallbackError
            } catch (fallbackError: Throwable) {
                logger.warn(Tag) {
                    "Legacy observation fallback failed for ${batch.size} item(s): " +
                        fallbackError::class.simpleName
                }
                emptyList()
            }
        } catch (error: Throwable) {
            logger.warn(Tag) {
                "Unified observation submission failed for ${batch.size} item(s): " + error::class.simpleName
            }
            emptyList()
        }
        // Every path except rate limiting reaches here, so the batch is always settled once and -1
        // is returned.
        settleReceipts(claimed, results)
        val byId = results.associateBy { it.clientObservationId }
        // Items without a matching result complete with null rather than being left pending.
        batch.forEach { it.result.complete(byId[it.item.envelope.clientObservationId]) }
        return -1L
    }

    /**
     * Releases the claims first so the same observations can be claimed again by a later dispatch.
     */
    private suspend fun failPending(items: List<PendingItem>) {
        if (items.isEmpty()) return
        receiptCache.removeUncancellable(ObservationDedupeClaim(items.map { it.item.fingerprint }))
        items.forEach { it.result.complete(null) }
    }

    /**
     * Scales with batch size above a 250 ms floor: 10 items wait 250 ms, 100 items wait 600 ms.
     */
    private fun pacingDelayFor(itemCount: Int): Long = maxOf(250L, itemCount * 6L)

    /** Marks acknowledged fingerprints as seen and releases the rest of the claim. */
    private suspend fun settleReceipts(
        claimed: ObservationDedupeClaim,
        results: List<ObservationItemResult>,
    ) {
        // Duplicates count as acknowledged since the server already holds them; any other
        // acceptance, or no result at all, leaves the fingerprint releasable.
        val acknowledgedIds = results.asSequence()
            .filter {
                it.acceptance == ObservationAcceptance.ACCEPTED ||
                    it.acceptance == ObservationAcceptance.DUPLICATE
            }
            .mapTo(HashSet()) { it.clientObservationId }
        // Acknowledged ids are compared with fingerprint strings, so an item is recorded as seen
        // only when its result's clientObservationId equals its fingerprint. For example, with
        // three claimed items where a is ACCEPTED, b is DUPLICATE and c has no result, a and b
        // become receipts and c is released.
        receiptCache.insertReceipts(
            ObservationDedupeClaim(claimed.fingerprints.filter { it.fingerprint in acknowledgedIds }),
        )
        receiptCache.removeUncancellable(
            ObservationDedupeClaim(claimed.fingerprints.filter { it.fingerprint !in acknowledgedIds }),
        )
    }

    /**
     * Used only for the debug log, with the same acknowledgment rule as settleReceipts.
     */
    private fun acknowledgedCount(results: List<ObservationItemResult>): Int =
        results.count {
            it.acceptance == ObservationAcceptance.ACCEPTED ||
                it.acceptance == ObservationAcceptance.DUPLICATE
        }

    /**
     * Maps observations onto the legacy attempt and metadata calls and synthesises ACCEPTED
     * results for those that were stored. Match assertions are reported only as part of a found
     * match they verify; any other assertion gets no result and its claim is released.
     */
    private suspend fun reportMatchOutcomes(
        observations: List<Prepared>,
    ): List<ObservationItemResult> {
        val accepted = linkedMapOf<String, ObservationItemResult>()
        val assertions = observations.filter { it.envelope.matchAssertion != null }
        observations.forEach { observation ->
            val attempt = observation.envelope.searchAttempt ?: return@forEach
            // Only a global subject identifies the searched provider track.
            val searchedTrack = attempt.subject?.takeIf {
                // Local subjects carry only an opaque id, so legacy attempts for them are sent
                // without a source track.
                it.scope == ObservationSubjectScope.GLOBAL_SOURCE && it.sourceTrackId != null
            }
            if (attempt.outcome == SearchAttemptOutcome.MATCH_FOUND) {
                // A verifying assertion links the attempt's subject to the exact track found on
                // the searched platform; only the first such assertion is used.
                val verifyObservation = assertions.firstOrNull { candidate ->
                    val assertion = candidate.envelope.matchAssertion ?: return@firstOrNull false
                    assertion.left == attempt.subject &&
                        assertion.right.scope == ObservationSubjectScope.GLOBAL_SOURCE &&
                        assertion.right.sourceType == attempt.searchedPlatform &&
                        assertion.right.sourceTrackId == attempt.foundTrackId
                }
                // Both the attempt and its verifying assertion are marked accepted, so one legacy
                // call acknowledges two observations.
                if (searchedTrack != null && verifyObservation != null) {
                    val assertion = requireNotNull(verifyObservation.envelope.matchAssertion)
                    val report = matchSubmitter.reportAttempt(
                        AttemptSubmission(
                            sourceType = searchedTrack.sourceType,
                            sourceTrackId = searchedTrack.sourceTrackId,
                            platform = attempt.searchedPlatform,
                            rawQuery = attempt.query,
                            foundTrackId = attempt.foundTrackId,
                            outcome = MatchOutcome.SEARCH_MATCH,
                            searchPass = attempt.searchPass,
                            targetType = assertion.right.sourceType,
                            targetTrackId = assertion.right.sourceTrackId,
                        ),
                    )
                    if (report != null) {
                        accepted[observation.envelope.clientObservationId] = observation.acceptedResult()
                        accepted[verifyObservation.envelope.clientObservationId] = verifyObservation.acceptedResult()
                    }
                } else {
                    // Without a verifying assertion the match is reported as no match.
                    val report = matchSubmitter.reportAttempt(
                        AttemptSubmission(
                            sourceType = searchedTrack?.sourceType,
                            sourceTrackId = searchedTrack?.sourceTrackId,
                            platform = attempt.searchedPlatform,
                            rawQuery = attempt.query,
                            foundTrackId = attempt.foundTrackId,
                            outcome = MatchOutcome.SEARCH_NO_MATCH,
                            searchPass = attempt.searchPass,
                        ),
                    )
                    if (report != null) {
                        accepted[observation.envelope.clientObservationId] = observation.acceptedResult()
                    }
                }
                return@forEach
            }
            // Reached only for outcomes other than MATCH_FOUND, which always returns from the
            // branch above.
            val outcome = when (attempt.outcome) {
                SearchAttemptOutcome.MATCH_FOUND -> error("handled above")
                SearchAttemptOutcome.NO_MATCH -> MatchOutcome.SEARCH_NO_MATCH
                SearchAttemptOutcome.ERROR -> MatchOutcome.SEARCH_ERROR
            }
            val report = matchSubmitter.reportAttempt(
                AttemptSubmission(
                    sourceType = searchedTrack?.sourceType,
                    sourceTrackId = searchedTrack?.sourceTrackId,
                    platform = attempt.searchedPlatform,
                    rawQuery = attempt.query,
                    foundTrackId = attempt.foundTrackId,
                    outcome = outcome,
                    searchPass = attempt.searchPass,
                ),
            )
            if (report != null) {
                accepted[observation.envelope.clientObservationId] = observation.acceptedResult()
            }
        }

        // Runs after all attempts, so metadata is reported last; only BPM with a number and KEY
        // with text on a global subject can be sent, and anything else stays unacknowledged.
        observations.forEach { observation ->
            val field = observation.envelope.metadataField ?: return@forEach
            val subject = field.subject
            if (subject.scope != ObservationSubjectScope.GLOBAL_SOURCE || subject.sourceTrackId == null) return@forEach
            val parsed = when (field.field) {
                MetadataObservationField.BPM ->
                    field.value.number?.let {
                        MetadataObservationSubmission(subject.sourceType, subject.sourceTrackId, bpm = it.toFloat())
                    }
                MetadataObservationField.KEY ->
                    field.value.text?.let {
                        MetadataObservationSubmission(subject.sourceType, subject.sourceTrackId, key = it)
                    }
                else -> null
            } ?: return@forEach
            // Sent one field per call, so a stored count of exactly 1 means this field was
            // accepted.
            val result = matchSubmitter.submitMetadataObservations(listOf(parsed))
            if (result?.stored == 1) {
                accepted[observation.envelope.clientObservationId] = observation.acceptedResult()
            }
        }
        // Keeps input order and omits observations the legacy calls did not store.
        return observations.mapNotNull { accepted[it.envelope.clientObservationId] }
    }

    private fun Prepared.acceptedResult(): ObservationItemResult =
        ObservationItemResult(
            clientObservationId = envelope.clientObservationId,
            acceptance = ObservationAcceptance.ACCEPTED,
        )

    /**
     * Builds the typed observation, hashes it into a fingerprint, and wraps it in an envelope of
     * the matching kind; null means the event cannot be submitted.
     */
    private suspend fun prepareObservation(
        event: MatchEvidence,
        subjectIds: Map<Pair<Long, SourceType>, String>,
    ): Prepared? {
        val observation: Any = when (event) {
            is MatchEvidence.SearchAttempt -> {
                // A search without a key has no subject; an unresolvable key drops the event.
                val subject = event.subject?.let { resolveSubject(it, subjectIds) ?: return null }
                SearchAttemptObservation(
                    subject,
                    event.searchedPlatform,
                    event.query,
                    outcome = event.outcome,
                    foundTrackId = event.foundTrackId,
                    searchPass = event.searchPass,
                )
            }
            is MatchEvidence.MatchAssertion -> {
                // An assertion needs both sides resolved; failing either drops the whole event.
                val leftSubjectId = resolveSubject(event.left, subjectIds) ?: return null
                val rightSubjectId = resolveSubject(event.right, subjectIds) ?: return null
                MatchAssertionObservation(leftSubjectId, rightSubjectId, event.origin)
            }
            is MatchEvidence.MetadataField -> {
                val subjectId = resolveSubject(event.subject, subjectIds) ?: return null
                MetadataFieldObservation(subjectId, event.field, event.value)
            }
        }
        val fingerprint = when (observation) {
            is SearchAttemptObservation -> hasher.toSearchAttemptRecord(observation)
            is MatchAssertionObservation -> hasher.toMatchAssertionRecord(observation)
            is MetadataFieldObservation -> hasher.toMetadataFieldRecord(observation)
            else -> return null
        }
        val envelope = when (observation) {
            is SearchAttemptObservation -> ObservationEnvelope(
                fingerprint.fingerprint,
                fingerprint.namespace,
                ObservationKind.SEARCH_ATTEMPT,
                searchAttempt = observation,
            )
            is MatchAssertionObservation -> ObservationEnvelope(
                fingerprint.fingerprint,
                fingerprint.namespace,
                ObservationKind.MATCH_ASSERTION,
                matchAssertion = observation,
            )
            is MetadataFieldObservation -> ObservationEnvelope(
                fingerprint.fingerprint,
                fingerprint.namespace,
                ObservationKind.METADATA_FIELD,
                metadataField = observation,
            )
            else -> return null
        }
        return Prepared(envelope, fingerprint)
    }

    /**
     * Global keys become global subjects directly; local keys are mapped to a stable opaque id. A
     * failed require throws out of dispatchPending before anything is claimed or queued.
     */
    private suspend fun resolveSubject(
        key: TrackKey,
        subjectIds: Map<Pair<Long, SourceType>, String>,
    ): ObservationSubject? = when (key) {
        is TrackKey.Global -> {
            require(!key.sourceType.isLocal() && key.sourceType != SourceType.Tangle)
            require(key.sourceTrackId.isNotBlank())
            ObservationSubject(
                scope = ObservationSubjectScope.GLOBAL_SOURCE,
                sourceType = key.sourceType,
                sourceTrackId = key.sourceTrackId,
            )
        }
        is TrackKey.Local -> {
            require(key.sourceType.isLocal())
            // The bulk map from dispatchPending is tried first; a key missing from it falls back
            // to a single lookup.
            val stableId = subjectIds[key.sourceTrackId to key.sourceType]
                ?: idResolver.resolveSubject(key.sourceTrackId, key.sourceType)
            if (stableId == null) {
                logger.warn(Tag) { "Local observation subject could not be allocated; draft skipped" }
                null
            } else ObservationSubject(
                scope = ObservationSubjectScope.LOCAL_OPAQUE,
                sourceType = key.sourceType,
                localSubjectId = stableId,
            )
        }
    }

    /**
     * Pairs the outgoing envelope with the fingerprint used for claims and receipts.
     */
    private data class Prepared(
        val envelope: ObservationEnvelope,
        val fingerprint: ObservationFingerprint,
    )

    /**
     * The deferred is completed exactly once, either by deliverPending or by failPending.
     */
    private class PendingItem(
        val item: Prepared,
        val result: CompletableDeferred<ObservationItemResult?>,
    )

    companion object {
        private const val Tag = "UnifiedObservationSubmitter"
        /**
         * Starting backoff for rate-limited batches without a server wait; doubled after each
         * retry.
         */
        private const val INITIAL_RETRY_MS = 2_000L
        /**
         * Caps both the backoff and any wait, including a server-supplied one.
         */
        private const val MAX_RETRY_MS = 60_000L
        /**
         * Upper bound on items sent in one unified submission.
         */
        private const val MAX_BATCH_SIZE = 100
    }
}
