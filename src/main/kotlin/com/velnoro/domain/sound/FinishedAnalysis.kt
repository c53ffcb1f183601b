package com.velnoro.domain.sound

/**
 * One worker's finished analysis, handed back to the service loop.
 */
internal data class FinishedAnalysis(
    val trackId: Long,
    val choice: SoundAudioChoice,
    val outputs: Set<SoundAnalysisOutput>,
    val result: SoundAnalysisResult,
    val wallMillis: Long,
)
