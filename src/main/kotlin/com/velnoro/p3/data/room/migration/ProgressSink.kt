package com.velnoro.p3.data.room.migration

/**
 * Write surface for in-flight progress, called from inside
 * [PostMigrationJob.run].
 */
fun interface ProgressSink {
    /**
     * Update the human-readable label and/or progress fraction.
     *
     * @param message optional per-step status text, or `null`.
     * @param progress optional 0.0–1.0 fraction for a determinate
     *  progress bar, or `null`.
     */
    fun update(message: String?, progress: Float?)
}
