package com.velnoro.music.platform

/**
 * Result of comparing collections. DifferentAccounts carries how many items were sampled and how
 * many of them matched.
 */
sealed interface AccountCheck {
    /** Sampled items matched the Subsonic albums — same account. */
    data object SameAccount : AccountCheck

    /** Nothing concrete to compare (too few items to sample) — warn, don't assert. */
    data object Unverifiable : AccountCheck

    /** Sampled items mostly missing from the Subsonic albums — likely a different account. */
    data class DifferentAccounts(val sampled: Int, val found: Int) : AccountCheck
}
