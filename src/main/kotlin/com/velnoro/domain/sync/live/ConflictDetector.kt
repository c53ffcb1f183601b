package com.velnoro.domain.sync.live

import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.TagSnapshot

/**
 * Decides whether an auto-merge must instead be held as a conflict, by checking
 * how many tracks the merge would remove.
 */
internal object ConflictDetector {
    /**
     * @return A headline for the notice, or null when the merge looks safe.
     */
    fun findConflict(
        dj: TagSnapshot,
        tangle: TagSnapshot?,
        pulls: TagSnapshot,
    ): String? {
        // Pulls without a platform id are dropped first, so dj tracks matching only those items
        // count as removed on the platform.
        val removedFromPlatform =
            "on the platform".describeRemovalIn(
                dj,
                pulls.copy(
                    items =
                        pulls.items.filter {
                            it.hasPlatformId
                        },
                ),
            )
        // The first non-null check wins, in this order: platform share, then all tracks in Tangle,
        // then Tangle share. A null tangle runs only the platform check.
        return removedFromPlatform ?: tangle?.let { allTracksRemovedInTangle(dj, it, pulls) }
            ?: tangle?.let { "in Tangle".describeRemovalIn(it, pulls) }
    }

    /**
     * Reports when [tangle] has tracks with a platform id but neither [dj] nor
     * [pulls] has any.
     */
    private fun allTracksRemovedInTangle(
        dj: TagSnapshot,
        tangle: TagSnapshot,
        pulls: TagSnapshot,
    ): String? {
        if (dj.items.any { it.hasPlatformId }) return null
        val count = tangle.items.count { it.hasPlatformId }
        if (count == 0) return null
        if (pulls.items.any { it.hasPlatformId }) return null
        return "all $count tracks would be removed in Tangle"
    }

    /** A description when [final] would remove a worrying share of [snapshot]. */
    private fun String.describeRemovalIn(snapshot: TagSnapshot, final: TagSnapshot): String? {
        val current = snapshot.items.size
        // An empty snapshot never conflicts.
        if (current == 0) return null
        // Emptying 5 or more tracks is a conflict even below the absolute threshold. Emptying 4 is
        // only a conflict if the general rule below applies, which it cannot.
        if (final.items.isEmpty() && current >= WIPE_TOTAL_THRESHOLD) {
            return "all $current tracks would be removed ${this@describeRemovalIn}"
        }
        val removed = SnapshotDiffer.classifyItems(snapshot, final).removedFromIndices.size
        // Both limits must hold. 10 of 20 removed is a conflict, while 12 of 30 is not, because 12
        // < 15.
        return if (
            removed >= REMOVAL_ABSOLUTE_THRESHOLD &&
            removed.toDouble() >= current * REMOVAL_RATIO_THRESHOLD
        ) {
            "$removed of $current tracks would be removed ${this@describeRemovalIn}"
        } else {
            null
        }
    }

    /** The fewest removed tracks that can count as a conflict. */
    private const val REMOVAL_ABSOLUTE_THRESHOLD = 10

    /** The smallest share of the tracks whose removal counts as a conflict. */
    private const val REMOVAL_RATIO_THRESHOLD = 0.5

    /** The fewest tracks for which emptying the list counts as a conflict. */
    private const val WIPE_TOTAL_THRESHOLD = 5
}
