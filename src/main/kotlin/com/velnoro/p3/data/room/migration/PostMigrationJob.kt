package com.velnoro.p3.data.room.migration

/**
 * Declarative wrapper for a background data-migration job that runs after
 * the migration cutover and reports progress through a [ProgressSink].
 *
 * Its status is tracked under [key]; [MigrationGate] treats a status of
 * `"done"` (or no status at all) as terminal.
 */
interface PostMigrationJob {
    /** Stable job identifier, used as the status key. */
    val key: String

    /** Human-readable label for the progress UI. */
    val label: String

    /**
     * Whether this job's key belongs to the cutover-gating set
     * ([PostMigrationRegistry.cutoverGatingKeys]). Default `true`.
     */
    val gatesCutover: Boolean get() = true

    /** Execute the job, reporting progress to [progress]. */
    suspend fun run(progress: ProgressSink)
}
