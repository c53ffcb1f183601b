/*
 * Holds an analysis outcome: a status, plus optional BPM, key, their confidences and a failure
 * reason.
 */
package com.velnoro.p3.domain.analysis

data class AudioAnalysisResult(
    val status: AudioAnalysisResultStatus,
    val bpm: Float? = null,
    val key: String? = null,
    val bpmConfidence: Float? = null,
    val keyConfidence: Float? = null,
    val failureReason: String? = null
)
