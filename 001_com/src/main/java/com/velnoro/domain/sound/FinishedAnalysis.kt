package com.velnoro.domain.sound

/**
 * A private top-level class is usable only inside this file.
 */
private data class FinishedAnalysis(
    val trackId: Long,
    val choice: SoundAudioChoice,
    val outputs: Set<SoundAnalysisOutput>,
    val result: SoundAnalysisResult,
    val wallMillis: Long,
)
