package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.sync.merge.PlaylistMergePreview
import com.velnoro.domain.sync.review.IgnoredSyncChange
import com.velnoro.domain.sync.review.SyncChangeKey

/** The user's answer to a paused sync's merge review. */
sealed class MergeDecision {
    /**
     * Continue with [resolvedPlaylists] plus the user's review decisions: [undoneChanges],
     * [newlyIgnored] and [stopIgnoring].
     */
    data class Confirm(
        val resolvedPlaylists: List<PlaylistMergePreview>,
        val undoneChanges: Set<SyncChangeKey>,
        val newlyIgnored: List<IgnoredSyncChange>,
        val stopIgnoring: Set<String>,
    ) : MergeDecision()

    /** The user cancelled the review. */
    data object Cancel : MergeDecision()
}
