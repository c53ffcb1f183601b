package com.velnoro.p3.domain.playback.core

/**
 * Outcome of a single attempt to hand a stream to a player.
 */
sealed interface PlayerLoadOutcome {

    /** The load was accepted. */
    data object Success : PlayerLoadOutcome

    /**
     * The attempt failed.
     *
     * @property classification how the failure is classified.
     * @property message short human-readable description of the failure.
     */
    data class Failure(
        val classification: PlayerLoadFailureClassification,
        val message: String,
    ) : PlayerLoadOutcome
}
