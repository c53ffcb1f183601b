package com.velnoro.platform.billing

/** Result of the contribution browser handoff. */
sealed interface ContributionResult {
    data class Opened(
        val url: String,
    ) : ContributionResult

    /**
     * Unlike AmountRejected, this carries a message.
     */
    data class Failed(
        val message: String,
    ) : ContributionResult

    /** The contribution amount was rejected. */
    data object AmountRejected : ContributionResult
}
