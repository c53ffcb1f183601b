/*
 * Input for one analysis: audio location and kind, an optional section length, and the requested
 * outputs, which default to PROFILE only.
 */
package com.velnoro.domain.sound

data class SoundAnalysisRequest(
    val audioLocation: String,
    val audioKind: SoundAudioKind,
    val sectionSeconds: Double? = null,
    val outputs: Set<SoundAnalysisOutput> = setOf(SoundAnalysisOutput.PROFILE),
)
