package com.velnoro.domain.sync.collection

/**
 * Pure mapping from a [CollectionSyncDebugStatus] to the neutral
 * [CollectionSyncProgress].
 *
 * Rules:
 *  - [CollectionSyncDebugStatus.Phase.IDLE] / [CollectionSyncDebugStatus.Phase.ERROR] -> [CollectionSyncProgress.Hidden].
 *  - A determinate artwork fraction (see [toDeterminateProgress]) takes precedence.
 *  - No [CollectionSyncDebugStatus.jobProgress] (or not a large job) -> [CollectionSyncProgress.Hidden].
 *  - A large job with a known remaining count -> a [CollectionSyncProgress.Determinate]
 *    fraction of done / (done + remaining), or the phase fraction if that is larger,
 *    clamped to [0, 0.99] so the bar never reads complete; [CollectionSyncProgress.Hidden]
 *    when done + remaining is not positive.
 *  - A large job with no remaining count -> the phase fraction if known, else
 *    [CollectionSyncProgress.Indeterminate].
 */
fun toProgress(status: CollectionSyncDebugStatus): CollectionSyncProgress {
    when (status.phase) {
        CollectionSyncDebugStatus.Phase.IDLE,
        CollectionSyncDebugStatus.Phase.ERROR,
        -> return CollectionSyncProgress.Hidden
        else -> Unit
    }
    // Artwork progress takes precedence over job counts whenever it yields a value.
    toDeterminateProgress(status)?.let { return it }
    val large = status.jobProgress
    // Jobs not flagged large show no bar, even while running.
    if (large == null || !large.isLarge) return CollectionSyncProgress.Hidden
    val fraction = status.fraction
    val remaining = large.remaining
    return if (remaining != null) {
        val total = large.done + remaining
        // A non-positive sum cannot form a ratio, so nothing is shown.
        if (total <= 0L) {
            CollectionSyncProgress.Hidden
        } else {
            // Example: done 300 and remaining 700 give 0.3; a phase fraction of 0.5 would win.
            val metadataFraction = (large.done.toDouble() / total).toFloat()
            // Take whichever of the phase fraction and the count ratio is further along.
            val raw = maxOf(fraction ?: 0f, metadataFraction)
            CollectionSyncProgress.Determinate(raw.coerceIn(0f, 0.99f))
        }
    } else {
        if (fraction != null) {
            // Unlike the count branch, this fraction is passed through unclamped.
            CollectionSyncProgress.Determinate(fraction)
        } else {
            CollectionSyncProgress.Indeterminate
        }
    }
}

/**
 * The artwork fraction as a determinate progress, clamped to [0, 0.99]; `null`
 * without artwork progress, for totals below 20, or while the job is receiving.
 */
fun toDeterminateProgress(status: CollectionSyncDebugStatus): CollectionSyncProgress.Determinate? {
    val artwork = status.artworkProgress ?: return null
    val fullSyncRunning = status.jobProgress?.receiving == true
    // Under 20 artwork items, or while receiving, the job counts decide instead.
    if (artwork.total < 20 || fullSyncRunning) return null
    return CollectionSyncProgress.Determinate(artwork.fraction.coerceIn(0f, 0.99f))
}
