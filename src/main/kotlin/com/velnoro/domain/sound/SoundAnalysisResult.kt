package com.velnoro.domain.sound

import com.velnoro.p3.domain.fingerprint.Fingerprint

/**
 * The outcome of analyzing one track's local audio.
 */
sealed interface SoundAnalysisResult {
    /**
     * A null fingerprint means that output was not produced, so the service leaves any stored
     * fingerprint unchanged.
     */
    data class Success(
        val profile: SoundEmbeddingProfile?,
        val analyzedSeconds: Double,
        val timings: AnalysisTimings,
        val fingerprint: Fingerprint?,
    ) : SoundAnalysisResult

    /**
     * The service stores reason as the track's last error.
     */
    data class Failure(val reason: String) : SoundAnalysisResult

    /** Analysis could not run; [modelUnavailable] marks a missing on-device model. */
    data class Unavailable(val reason: String, val modelUnavailable: Boolean) : SoundAnalysisResult
}
