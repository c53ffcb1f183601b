package com.velnoro.p3.domain.demo

/**
 * Outcome of one demo activation attempt.
 */
sealed interface ActivationResult {
    /**
     * Demo mode was activated.
     */
    data object Activated : ActivationResult

    /**
     * Demo mode was not activated because the library is not empty.
     */
    data object BlockedByExistingSources : ActivationResult

    /**
     * Demo activation failed.
     */
    data object Failed : ActivationResult
}
