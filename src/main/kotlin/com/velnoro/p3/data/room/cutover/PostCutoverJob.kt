package com.velnoro.p3.data.room.cutover

/**
 * One long-running, idempotent, post-cutover job. The work itself is opaque to the runner;
 * the runner only sequences jobs and records their status as
 * [com.velnoro.app.data.preferences.UserPreferenceEntity] rows.
 *
 * Implementations MUST be idempotent — they may re-run after a process death that occurred
 * mid-run. The runner does not pass any checkpoint state to the job; if the job needs
 * resume points it must read its own state from ambient stores (e.g. presence/absence of
 * a column).
 *
 * Failures thrown from [run] are caught and logged by the runner. The job's preference
 * value will already have been written as `running` before the call, so a later run
 * re-attempts the job.
 *
 * [key] is the durable preference-key suffix and MUST be stable across releases (the
 * runner prepends `post_cutover.` to it). Renaming a job's key causes the job to run
 * again. [label] is human-readable display text and may change freely.
 */
interface PostCutoverJob {
    /** Stable preference-key suffix. The runner prepends `post_cutover.` to form the full key. */
    val key: String

    /** Human-readable label. May change freely. */
    val label: String

    /** Run the job. See interface doc for idempotency requirements. */
    suspend fun run()
}
