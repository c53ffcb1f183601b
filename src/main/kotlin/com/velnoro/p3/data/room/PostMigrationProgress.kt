package com.velnoro.p3.data.room

/**
 * Progress state exposed by [PostMigrationRunner].
 *
 * - [Idle]: no job is running (the initial state, and the state after
 *   all jobs have been processed).
 * - [Running]: a job is in flight. [subLabel] is an optional status line
 *   reported by the job; [fraction] is null when the progress is unknown.
 * - [Done]: the last job that ran has completed.
 * - [Error]: a job threw. [message] is a summary of the failure.
 */
sealed interface PostMigrationProgress {
    data object Idle : PostMigrationProgress
    data class Running(
        val label: String,
        val subLabel: String? = null,
        val fraction: Float? = null,
    ) : PostMigrationProgress
    /**
     * Set after each job, then replaced by Idle once runPending finishes its loop.
     */
    data object Done : PostMigrationProgress
    /**
     * Stays until runPending is called again; isRunning() is false meanwhile.
     */
    data class Error(val message: String) : PostMigrationProgress
}
