/*
 * Defines the states an audio-analysis run reports, each carrying the processed and total track
 * counts that feedbackFor and isDone read.
 */
package com.velnoro.p3.domain.analysis

/**
 * Because the interface is sealed, the when in isDone must cover all seven states, and adding a
 * state stops that when from compiling until the new state is handled.
 */
sealed interface AudioAnalysisProgress {
    val processedCount: Int
    val totalCount: Int

    /**
     * Idle is the only state whose track ids may be null. Every field has a default, so Idle()
     * means zero of zero tracks with no missing fields.
     */
    data class Idle(
        val parentTrackId: Long? = null,
        val sourceTrackId: Long? = null,
        override val processedCount: Int = 0,
        override val totalCount: Int = 0,
        val missingFields: Set<AudioAnalysisField> = emptySet(),
    ) : AudioAnalysisProgress

    data class Queued(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
    ) : AudioAnalysisProgress

    data class Analyzing(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
    ) : AudioAnalysisProgress

    data class Cancelled(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
    ) : AudioAnalysisProgress

    data class Completed(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
    ) : AudioAnalysisProgress

    /**
     * Once the run is done, this reason, which may be null, becomes the primary action text of the
     * warning feedback.
     */
    data class Failed(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
        val reason: String?,
    ) : AudioAnalysisProgress

    /**
     * feedbackFor never reads this reason; a finished Skipped run is reported as complete.
     */
    data class Skipped(
        val parentTrackId: Long,
        val sourceTrackId: Long,
        override val processedCount: Int,
        override val totalCount: Int,
        val missingFields: Set<AudioAnalysisField>,
        val reason: String?,
    ) : AudioAnalysisProgress
}
