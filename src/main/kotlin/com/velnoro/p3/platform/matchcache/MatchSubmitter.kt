/*
 * Declares the suspend contract for match lookups, merges, attempt reports and observation
 * submissions, each returning a nullable result. `submitObservationBatch` and `enrichTrack` have
 * default bodies, so implementers may leave them out. `NoOpMatchSubmitter` answers every call
 * locally, returning empty lookups and batches, zero stored metadata, and null for single merges
 * and attempt reports. It does not override `enrichTrack`, so it gets the default empty
 * `TrackEnrichmentResult`.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType

interface MatchSubmitter {
    suspend fun lookupMatch(
        sourceType: SourceType,
        trackKeyValue: String,
        requestedPlatforms: Set<SourceType>,
    ): MatchLookup?

    suspend fun submitMerge(submission: MergeSubmission): MergeResult?

    suspend fun submitMerges(submissions: List<MergeSubmission>): MergeBatchResult?

    suspend fun reportAttempt(submission: AttemptSubmission): AttemptReportResult?

    suspend fun submitMetadataObservations(submissions: List<MetadataObservationSubmission>): MetadataObservationBatchResult?

    /**
     * Submit a batch of observations. The default returns null.
     */
    suspend fun submitObservationBatch(submission: ObservationBatchSubmission): ObservationBatchResult? = null

    /**
     * Request enrichment for a track. The default returns an empty result.
     */
    suspend fun enrichTrack(submission: TrackEnrichmentSubmission): TrackEnrichmentResult? = TrackEnrichmentResult()

    object NoOpMatchSubmitter : MatchSubmitter {
        override suspend fun lookupMatch(
            sourceType: SourceType,
            trackKeyValue: String,
            requestedPlatforms: Set<SourceType>,
        ): MatchLookup {
            // The lookup echoes the requested source type and key with an empty match list, so
            // callers receive a non-null answer.
            return MatchLookup(sourceType, trackKeyValue, matches = emptyList())
        }

        override suspend fun submitMerge(submission: MergeSubmission): MergeResult? = null

        override suspend fun submitMerges(submissions: List<MergeSubmission>): MergeBatchResult {
            return MergeBatchResult(emptyList())
        }

        override suspend fun reportAttempt(submission: AttemptSubmission): AttemptReportResult? = null

        override suspend fun submitMetadataObservations(submissions: List<MetadataObservationSubmission>): MetadataObservationBatchResult {
            return MetadataObservationBatchResult(stored = 0)
        }

        // This overrides the interface default of null, so callers of the no-op see an empty batch
        // rather than null.
        override suspend fun submitObservationBatch(submission: ObservationBatchSubmission): ObservationBatchResult? {
            return ObservationBatchResult(emptyList())
        }
    }
}
