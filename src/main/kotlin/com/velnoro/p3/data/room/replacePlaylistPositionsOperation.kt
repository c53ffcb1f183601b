/*
 * Replaces a playlist's positions with the snapshot items through playlistEntryOps, passing the
 * facade and deferSoftDeletions set to false.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SnapshotItem

internal suspend fun TangleRepositoryFacade.replacePlaylistPositionsOperation(
    tag: Tag,
    source: Source,
    items: List<SnapshotItem>,
) = playlistEntryOps.replacePlaylistPositions(tag, source, items, this, deferSoftDeletions = false)
