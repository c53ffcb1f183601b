/*
 * Adds back stored snapshot items that a fresh fetch lacks, and logs a warning that this keeps a
 * merge from reading them as platform removes. The result is baseItems unchanged when there is no
 * snapshot, the snapshot is empty, or nothing is missing.
 */
package com.velnoro.p3.platform.youtube.snapshot

import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.logging.Logger2

private val youtubeSnapshotLog: Logger2
    get() = Logger2.instance()

internal object BrowserAuthFlow {
    fun preserveTruncated(
        baseItems: List<SnapshotItem>,
        snapshot: TagSnapshot?,
    ): List<SnapshotItem> {
        val baseSnapshot = snapshot ?: return baseItems
        if (baseSnapshot.items.isEmpty()) return baseItems
        val platformIds = baseItems.map { it.idAtSource }.toSet()
        val preservedBaseItems =
            baseSnapshot.items.filter { it.idAtSource.isNotEmpty() && it.idAtSource !in platformIds }
        if (preservedBaseItems.isEmpty()) return baseItems
        youtubeSnapshotLog.warn("YouTubeTruncatedLikedVideosSnapshot") {
            "Liked Videos fetch truncated; preserving ${preservedBaseItems.size} item(s) from base snapshot so merge does not treat them as platform removes"
        }
        // sortedBy is stable, so fetched items come before preserved ones that share a position;
        // for example, fetched 0 and 1 plus preserved 1 gives fetched 0, fetched 1, preserved 1.
        return (baseItems + preservedBaseItems).sortedBy { it.position }
    }
}
