package com.velnoro.domain.sound

/**
 * Only None is a definitive empty answer; LookupFailed means the outcome is unknown.
 */
sealed interface LookupResult {
    data class Found(val url: String) : LookupResult

    /** The source has nothing for this lookup. */
    data object None : LookupResult

    /** The lookup couldn't get a definitive answer. */
    data object LookupFailed : LookupResult
}
