package com.velnoro.p3.domain.artwork

/**
 * Progress of an artwork backup: [done] of [total] items. [fraction] is clamped to 0..1 and is 0
 * when [total] is not positive.
 */
data class ArtworkBackupProgress(
    val done: Long,
    val total: Long,
) {
    /**
     * Example: done 3 of total 4 gives 0.75; done 5 clamps to 1.
     */
    val fraction: Float
        get() = if (total <= 0L) 0f else (done.toDouble() / total).toFloat().coerceIn(0f, 1f)
}
