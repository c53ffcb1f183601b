package com.velnoro.domain.sound

/**
 * Everything the store remembers about a track's embedding attempt.
 *
 * Successes carry the basis they were computed from, so a track picks up only a better one —
 * and the failure count comes back with them: after three failed attempts to reach a better
 * source, no further upgrade is proposed.
 */
sealed interface AnalysisState {
    /** Never attempted. */
    data object NotAnalyzed : AnalysisState

    /** A profile is indexed against this model. */
    data class Analyzed(
        val audioKind: SoundAudioKind?,
        val failedUpgrades: Int,
    ) : AnalysisState {
        /** Whether [audio] is worth re-analyzing this vector from. */
        fun shouldUpgrade(audio: SoundAudioChoice): Boolean =
            audioKind == SoundAudioKind.PREVIEW &&
                audio.kind != SoundAudioKind.PREVIEW &&
                failedUpgrades < 3
    }

    /** No profile yet; counts the failed attempts. */
    data class Failed(
        val attempts: Int,
        val reason: String?,
    ) : AnalysisState
}
