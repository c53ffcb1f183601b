package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TagSyncInfo
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.sync.Mutex

class CombinedListSyncer(
) {
    
    private lateinit var tagRepository: TrackRepository
    private lateinit var snapshotStore: TagSnapshotStore
    private lateinit var config: TagSnapshotBuilder
    private lateinit var logger: Logger2
    private lateinit var sourceMutex: Mutex
    private lateinit var cachedSourceIds: Map<Long, Set<String>>
    private lateinit var linkResolver: PlaylistSyncer

    /**
     * Syncs the local tag of [member] against [platformSnapshot], then writes the
     * freshly built item list into the stored snapshot for the same source.
     * Returns early when the tag, the built snapshot or the stored snapshot is missing.
     */
    suspend fun syncTagSnapshot(
        member: MemberMerger.MemberMerge,
        platformSnapshot: TagSnapshot,
    ) {
        val source = member.source2
        val sourceId = member.sourceId

        // Without a local tag, nothing is synced or saved.
        val localTag = tagRepository.getTag(sourceId, source) ?: return
        val appliedSnapshot = applySnapshot(source, platformSnapshot)
        // base comes from the member's platform bundle and may be null.
        linkResolver.syncPlaylist(
            localTag,
            appliedSnapshot,
            base = member.platformBundle?.snapshot,
        )
        // Read only after syncPlaylist has run, so the items reflect the sync. If no snapshot can
        // be built, the stored one is left untouched.
        val actual = config.getTagSnapshot(sourceId, source)?.snapshot?.items ?: return
        val cachedSnapshot = snapshotStore.fetchSnapshot(source, sourceId) ?: return
        // The copy keeps every stored field except items. Note that fetchSnapshot and saveSnapshot
        // take source before sourceId, unlike getTag.
        snapshotStore.saveSnapshot(source, sourceId, cachedSnapshot.copy(items = actual))
    }

    /** Pairs a tag with optional sync information. */
    private class PendingTag(val tag: Tag, val extra: TagSyncInfo? = null)
}
