/*
 * Sends BPM and key observations, taken from source tracks or from ready-made submissions, down
 * one of two paths. When a unified fallback is supplied, inputs become per-field evidence and go
 * to it. Otherwise a receipt store deduplicates them: the batch is first deduplicated internally,
 * unseen fingerprints are claimed from the store, only the claimed fields are sent, and the claim
 * is then either kept as receipts or released. With a scope the work is launched in the
 * background; without one it runs inside the caller's suspension. Errors other than cancellation
 * are logged, not rethrown.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.velnoro.p3.platform.matchcache.SourceTypeChecks.shouldSendObservation

/**
 * A null store means observations are sent without any deduplication, and a null scope means each
 * submit call suspends until sending finishes.
 */
class MetadataObservationSubmitter(
    private val client: MatchSubmitter,
    private val store: ObservationReceiptCache?,
    private val resolver: ObservationHasher,
    private val scope: CoroutineScope?,
    private val logger: Logger2,
    private val fallback: UnifiedObservationSubmitter? = null,
) {
    /**
     * Leaves out store, scope and fallback, so every batch goes straight to the client, inline and
     * without receipts.
     */
    constructor(client: MatchSubmitter) : this(client, null, ObservationHasher(), null, Logger2.shared())

    /**
     * Whether a fallback is present picks the whole path, so the two mappers are never both used
     * for one call.
     */
    suspend fun submitSourceTracks(tracks: List<SourceTrackEntity>) {
        if (fallback != null) {
            submitFieldBatch(tracks.flatMap(MetadataObservationMapper::observationsFromEntity))
            return
        }
        submitObservationBatch(tracks.flatMap(MetadataObservationMapper::submissionsFromEntity))
    }

    suspend fun submitObservations(observations: List<MetadataObservationSubmission>) {
        if (fallback != null) {
            submitFieldBatch(observations.flatMap(MetadataObservationMapper::observationsFromSubmission))
            return
        }
        submitObservationBatch(observations)
    }

    private suspend fun submitObservationBatch(observations: List<MetadataObservationSubmission>) {
        val submittableObservations = observations.filter { it.sourceType.shouldSendObservation() }
        if (submittableObservations.isEmpty()) return
        // With a scope, launch returns at once and the elvis branch is skipped; the inline call
        // runs only when scope is null.
        scope?.launch { submitWithReceipts(submittableObservations) } ?: submitWithReceipts(submittableObservations)
    }

    private suspend fun submitFieldBatch(observations: List<MatchEvidence.MetadataField>) {
        // Evidence whose source is OpenSubsonic is dropped here, mirroring the source-type filter
        // on the receipt path.
        val submittableObservations = observations.filter { !SourceTypeChecks.isOpenSubsonic(it) }
        if (submittableObservations.isEmpty()) return
        scope?.launch { submitFieldBatchSafely(submittableObservations) } ?: submitFieldBatchSafely(submittableObservations)
    }

    private suspend fun submitFieldBatchSafely(observations: List<MatchEvidence.MetadataField>) {
        val currentFallback = fallback ?: return
        try {
            currentFallback.dispatchPending(observations)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the surrounding coroutine can still stop; every other
            // failure ends in a log entry only.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { unifiedFailureMessage(observations, e) }
        }
    }

    private suspend fun submitWithReceipts(observations: List<MetadataObservationSubmission>) {
        // Without a receipt store the batch is sent once as is, with no claim to keep or release.
        val currentStore = store ?: run {
            submitObservationsSafely(observations)
            return
        }
        // An observation that has neither a finite BPM nor a non-blank key never reaches the
        // store.
        val prepared = observations.mapNotNull(::prepareObservation)
        val admittedObservations = prepareObservations(prepared)

        val candidateFields = admittedObservations.flatMap { it.candidateFields() }
        // The returned claim lists the fingerprints this call now owns; fields left out of it are
        // treated as already seen.
        val claim = currentStore.filterUnseen(candidateFields)
        val submittedFingerprints = claim.fingerprints.mapTo(mutableSetOf()) { it.fingerprint }
        // For example, if only the key fingerprint of an observation was claimed, it is sent with
        // BPM set to null; if neither was claimed, it is dropped.
        val unclaimedObservations = admittedObservations.mapNotNull {
            it.withUnclaimedFields(submittedFingerprints)
        }
        // The claim is still released, so fingerprints it holds are not left reserved with nothing
        // sent.
        if (unclaimedObservations.isEmpty()) {
            currentStore.removeUncancellable(claim)
            return
        }

        var stored = false
        try {
            try {
                val result = client.submitMetadataObservations(unclaimedObservations)
                // Success needs the stored count to match the number of requests sent: if 3 are
                // sent and 2 are reported stored, the claim is released and a warning is logged.
                stored = result != null && result.stored == unclaimedObservations.size
                if (result != null && !stored) {
                    logger.warn(TAG) { countMismatchMessage(result, unclaimedObservations, claim) }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logger.errorWithThrowable(TAG, e) { observationFailureMessage(unclaimedObservations, e) }
            }
        } finally {
            // Receipts are kept only when every observation was stored; otherwise the claim is released.
            if (stored) currentStore.insertReceipts(claim) else currentStore.removeUncancellable(claim)
        }
    }

    private suspend fun submitObservationsSafely(observations: List<MetadataObservationSubmission>) {
        try {
            client.submitMetadataObservations(observations)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { observationRetryFailureMessage(observations, e) }
        }
    }

    /**
     * BPM that is NaN or infinite and blank keys count as missing; fingerprints are requested for
     * both fields either way.
     */
    private fun prepareObservation(observation: MetadataObservationSubmission): PreparedMetadataObservation? {
        val bpm = observation.bpm?.takeIf { it.isFinite() }
        val key = observation.key?.takeIf { it.isNotBlank() }
        if (bpm == null && key == null) return null
        return PreparedMetadataObservation(
            submission = observation,
            bpm = bpm,
            key = key,
            bpmCandidate = resolver.toSubmissionRecord(observation, MetadataObservationField.BPM),
            keyCandidate = resolver.toSubmissionRecord(observation, MetadataObservationField.KEY),
        )
    }

    /**
     * Deduplicates within one batch, with the first observation to carry a fingerprint keeping
     * that field. If a later observation shares the BPM fingerprint, it keeps only its key, or it
     * is dropped when it has no key.
     */
    private fun prepareObservations(observations: List<PreparedMetadataObservation>): List<PreparedMetadataObservation> {
        val admittedFingerprintKeys = mutableSetOf<String>()
        return observations.mapNotNull { observation ->
            val acceptedBpm = observation.bpmCandidate?.fingerprint?.let(admittedFingerprintKeys::add) ?: true
            val acceptedKey = observation.keyCandidate?.fingerprint?.let { admittedFingerprintKeys.add(it) } ?: true
            observation.copy(
                bpm = observation.bpm.takeIf { acceptedBpm },
                key = observation.key.takeIf { acceptedKey },
                bpmCandidate = observation.bpmCandidate.takeIf { acceptedBpm },
                keyCandidate = observation.keyCandidate.takeIf { acceptedKey },
            ).takeIf { it.bpm != null || it.key != null }
        }
    }

    private fun unifiedFailureMessage(observations: List<MatchEvidence.MetadataField>, e: Throwable): String {
        return "Unified metadata observation submission failed for ${observations.size} field(s): ${e.message}"
    }

    /**
     * One request can carry two fields, so claimedFields may be up to twice outgoingRequests.
     */
    private fun countMismatchMessage(
        result: MetadataObservationBatchResult,
        observations: List<MetadataObservationSubmission>,
        claim: ObservationDedupeClaim,
    ): String {
        return "Metadata observation count mismatch: stored=${result.stored}, " +
            "outgoingRequests=${observations.size}, claimedFields=${claim.fingerprints.size}"
    }

    private fun observationFailureMessage(observations: List<MetadataObservationSubmission>, e: Throwable): String {
        return "Metadata observation submission failed for ${observations.size} observation(s): ${e.message}"
    }

    private fun observationRetryFailureMessage(observations: List<MetadataObservationSubmission>, e: Throwable): String {
        return "Metadata observation submission failed for ${observations.size} observation(s): ${e.message}"
    }

    /**
     * Holds the original submission next to its validated values and their fingerprints, so later
     * steps can strip fields one by one.
     */
    private data class PreparedMetadataObservation(
        val submission: MetadataObservationSubmission,
        val bpm: Float?,
        val key: String?,
        val bpmCandidate: ObservationFingerprint?,
        val keyCandidate: ObservationFingerprint?,
    ) {
        /**
         * Holds at most two fingerprints, BPM first, and fields without a fingerprint are left
         * out.
         */
        fun candidateFields(): List<ObservationFingerprint> = listOfNotNull(bpmCandidate, keyCandidate)

        /**
         * A field is kept when it has no fingerprint or its fingerprint was claimed. The nested
         * metadata gets the same values so it cannot disagree with the top-level fields.
         */
        fun withUnclaimedFields(submittedFingerprints: Set<String>): MetadataObservationSubmission? {
            val bpmForSubmission = bpm.takeIf {
                bpmCandidate == null || submittedFingerprints.contains(bpmCandidate.fingerprint)
            }
            val keyForSubmission = key.takeIf {
                keyCandidate == null || submittedFingerprints.contains(keyCandidate.fingerprint)
            }
            if (bpmForSubmission == null && keyForSubmission == null) return null
            return submission.copy(
                bpm = bpmForSubmission,
                key = keyForSubmission,
                metadata = submission.metadata?.copy(bpm = bpmForSubmission, key = keyForSubmission),
            )
        }
    }

    companion object {
        private const val TAG = "MetadataObservationSubmitter"
    }
}
