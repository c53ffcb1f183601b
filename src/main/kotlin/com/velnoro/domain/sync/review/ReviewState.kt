package com.velnoro.domain.sync.review

/** The outcome of reverting a reviewed change. */
sealed interface ReviewState {
    data object Reverted : ReviewState

    /**
     * Distinct from Reverted: the revert had no change to undo.
     */
    data object NothingToRevert : ReviewState

    /** The change can't be reverted; [reason] says why. */
    data class Unavailable(
        val reason: String,
    ) : ReviewState
}
