package com.velnoro.domain.sound

/** Suspending step that turns a [SoundAnalysisRequest] into a [SoundAnalysisResult]. */
interface LayoutStrategy {
    /**
     * Suspending, so implementations may do long-running work and must be called from a coroutine.
     */
    suspend fun analyze(request: SoundAnalysisRequest): SoundAnalysisResult
}
