package com.velnoro.p3.platform.restore

/**
 * Result of a database restore operation.
 */
sealed interface RestoreResult {
    data object Success : RestoreResult
    /**
     * Failure carries a typed reason, a user-facing message and an optional cause.
     */
    data class Failure(
        val reason: RestoreFailure,
        val message: String,
        val cause: Throwable? = null,
    ) : RestoreResult
}
