package com.velnoro.domain.sync.review

/**
 * The action a classified change is routed to.
 */
sealed interface ReviewAction {
    /**
     * Only Hold carries data; Apply, ApplyQuietly and Drop are singletons with no reason.
     */
    data object Apply : ReviewAction

    data object ApplyQuietly : ReviewAction

    data object Drop : ReviewAction

    /** Withheld from applying, with the [reason] it is held for. */
    data class Hold(val reason: HoldReason) : ReviewAction
}
