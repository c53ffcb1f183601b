package com.velnoro.p3.data.room

/**
 * The outcome of a WAL checkpoint pass:
 *
 * - [busy] — the checkpoint couldn't run to completion.
 * - [logFrames] — total frames in the WAL file.
 * - [checkpointedFrames] — frames copied into the main database file.
 */
data class WalCheckpointResult(
    val busy: Boolean,
    val logFrames: Long,
    val checkpointedFrames: Long,
)
