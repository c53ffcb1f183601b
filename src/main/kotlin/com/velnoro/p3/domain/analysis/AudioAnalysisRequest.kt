/*
 * Carries the inputs for one audio analysis: the audio location, the track ids and what triggered
 * it.
 */
package com.velnoro.p3.domain.analysis

/**
 * Unless given, requestedFields asks for BPM and key only.
 */
data class AudioAnalysisRequest(
    val audioUrl: String,
    val parentTrackId: Long,
    val sourceTrackId: Long,
    val requestedFields: Set<AudioAnalysisField> =
        setOf(
            AudioAnalysisField.BPM,
            AudioAnalysisField.KEY
        ),
    val maxDurationSeconds: Int? = null,
    val trigger: TrackAudioAnalysisTrigger
)
