package com.velnoro.domain.sync.collection

/** Neutral, platform-free sync progress. */
sealed class CollectionSyncProgress {
    /** Nothing to show. */
    data object Hidden : CollectionSyncProgress()

    /** Progress is active but unknown. */
    data object Indeterminate : CollectionSyncProgress()

    /** Progress with a known fraction. */
    data class Determinate(val fraction: Float) : CollectionSyncProgress()

    /**
     * Determinate counts as visible even at fraction 0; only Hidden is not visible.
     */
    val isVisible: Boolean get() = this !is Hidden

    val isIndeterminate: Boolean get() = this is Indeterminate
}
