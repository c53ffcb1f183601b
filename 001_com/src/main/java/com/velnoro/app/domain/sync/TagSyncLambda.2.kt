package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository

@Suppress("LongParameterList")
internal class TagSyncLambda(
    private val processor: TrackSyncProcessor,
    private val source: Source,
    private val tagName: String,
    private val changes: SyncChange.Modification,
    private val bundle: PlatformSnapshotBundle,
    private val flag: Boolean,
    private val trackRepository: TrackRepository,
    private val snapshot: TagSnapshot,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Ops run before the tag is read back, so the position check below sees their result.
        processor.applyOps(
            source = source,
            tagName = tagName,
            changes = changes,
            pendingTag = bundle.pendingTag,
            pendingTracks = bundle.pendingTracks,
            firingEvent = flag
        )
        if (flag) {
            val tag = trackRepository.getTag(tagName, source)
            val areTagsInSnapshotOrder =
                if (tag == null) {
                    false
                } else {
                    // Any add or remove counts as out of order, so positions are rewritten without
                    // comparing them.
                    if (changes.adds.isNotEmpty() || changes.removes.isNotEmpty()) {
                        false
                    } else {
                        trackRepository.playlistPositionsMatch(tag, snapshot.items)
                    }
                }
            // A missing tag skips reordering; positions are replaced only when they differ from
            // snapshot.items.
            if (tag != null && !areTagsInSnapshotOrder) {
                trackRepository.replacePlaylistPositions(tag, source, snapshot.items)
            }
        }
    }
}
