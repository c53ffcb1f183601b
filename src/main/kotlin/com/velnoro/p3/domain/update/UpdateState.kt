package com.velnoro.p3.domain.update

/**
 * Both fields are volatile so writes from one thread are seen by others.
 */
object UpdateState {
    /**
     * The pending desktop update, or `null`; [hasActiveUpdate] checks it.
     */
    @Volatile
    var handler: PendingDesktopUpdate? = null

    /**
     * Callback installed through [setCompletionCallback], or `null`.
     */
    @Volatile
    var completionCallback: (() -> Unit)? = null
}
