package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SnapshotItem
import io.github.oshai.kotlinlogging.KotlinLogging

class PlaylistEntryOperations(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val playlistPositionReplacer: PlaylistPositionReplacer,
) {
    // Rewrites the playlist positions of one tag and keeps its source track tag memberships in
    // step with them.
    suspend fun replacePlaylistPositions(
        tag: Tag,
        source: Source,
        items: List<SnapshotItem>,
        trackRepositoryForCrossRef: TrackRepository?,
        deferSoftDeletions: Boolean,
    ) {
        val key = tag.toDbKey()
        // Null means soft deletions are not deferred and every matched row starts ACTIVE or
        // PENDING_ADDITION by the rule below.
        val previousStatuses = if (deferSoftDeletions) previousLiveStatuses(key) else null
        val trackIds: Map<String, Long> =
            trackRepositoryForCrossRef?.findTrackIdsBySource(
                source,
                items.filter { it.trackId == null }.map { it.idAtSource },
            ) ?: emptyMap()
        // Ids are deduplicated and queried in batches of 500 per DAO call.
        val stItems = items
            .mapNotNull { item -> trackIdOf(trackIds, item) }
            .distinct()
            .chunked(500)
            .flatMap { chunk -> sourceTrackDao.getByParentTrackIds(chunk) }
        // Stable pre-sort so the order within each parent is always the same.
        val stItemsByParent = stItems
            .sortedBy { it.id }
            .groupBy { it.parentTrackId }

        val gap = PlaylistPositioning.spreadGap(items.size, 65536)
        val spPlaylists = mutableListOf<SourceTrackPlaylistPositionEntity>()
        for ((i, item) in items.withIndex()) {
            // Items whose parent track cannot be resolved get no position.
            val parentId = trackIdOf(trackIds, item) ?: continue
            // Items with a blank or "~" idAtSource are position-only: resolvable-parent items get
            // no idAtSource match, and any source track of the parent may be used as a fallback.
            val isPositionOnly = item.idAtSource.isBlank() || item.idAtSource.startsWith("~")
            // An empty id disables the idAtSource check in the second match below for items that
            // already carry a trackId.
            val effectiveIdAtSource = if (item.trackId != null && isPositionOnly) "" else item.idAtSource
            val stList = stItemsByParent[parentId].orEmpty()
            // Match order is exact source track id, then same tag source and source id with a
            // matching idAtSource, then same source only, then any source track but only for
            // position-only items; an item with no match is dropped.
            val matchedSt = stList.find { it.id == item.sourceTrackId }
                ?: stList.find { it.sourceType == key.tagSource &&
                    it.sourceId == key.sourceId &&
                    (effectiveIdAtSource.isEmpty() || it.idAtSource == effectiveIdAtSource) }
                ?: stList.find { it.sourceType == key.tagSource &&
                    it.sourceId == key.sourceId }
                ?: (if (isPositionOnly) stList.firstOrNull() else null)
                ?: continue
            // A status from the previous live set is reused per parent and source track;
            // otherwise, when deferring, a cross-source track enters as PENDING_ADDITION, else
            // ACTIVE.
            val status = previousStatuses?.take(parentId, matchedSt.id)
                ?: if (previousStatuses != null && matchedSt.isCrossSourceFor(key)) {
                    CrossRefStatus.PENDING_ADDITION
                } else {
                    CrossRefStatus.ACTIVE
                }
            // Positions follow the snapshot index times gap, so skipped items leave holes but keep
            // relative order.
            spPlaylists.add(
                SourceTrackPlaylistPositionEntity(
                    matchedSt.id, key.tagSource, key.sourceId, key.tagIdAtSource,
                    (i + 1) * gap, item.addedAt, item.playlistItemIdAtSource, status,
                )
            )
        }
        playlistPositionReplacer.replaceAllForPlaylist(
            key.tagSource,
            key.sourceId,
            key.tagIdAtSource,
            spPlaylists,
        )

        // Only tag rows in one of these statuses are candidates for deletion below; rows in any
        // other status, such as PENDING_REMOVAL, are kept.
        val existingPositionTagIds = mutableSetOf<Long>()
        val activeCrossSourceStatuses = listOf(
            CrossRefStatus.ACTIVE,
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.SYNCED_UNAVAILABLE,
        )
        val tagRows = sourceTrackTagDao.getByTag(
            key.tagSource, key.sourceId, key.tagIdAtSource,
        )
        val existingTaggings = tagRows.associateBy { it.sourceTrackId }
        val stById = stItemsByParent.values.flatten().associateBy { it.id }
        // A source track may appear several times in a playlist; its tag membership is restored
        // once.
        for (sp in spPlaylists.distinctBy { it.sourceTrackId }) {
            existingPositionTagIds.add(sp.sourceTrackId)
            val existingTagging = existingTaggings[sp.sourceTrackId]
            val instance = stById[sp.sourceTrackId]
            restoreTagMembershipForPlaylistPosition(sp, key, existingTagging, instance)
        }
        // Delete tag rows in one of those statuses whose source track has no position in this
        // snapshot.
        for (existing in tagRows.filter { it.status in activeCrossSourceStatuses }) {
            if (existing.sourceTrackId !in existingPositionTagIds) {
                sourceTrackTagDao.delete(existing.sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
                Companion.logger.debug { "Deleted stale source_track_tags row: sourceTrackId=${existing.sourceTrackId} tag=${key.tagIdAtSource}" }
            }
        }
        Companion.logger.info { "Replaced ${spPlaylists.size} playlist positions for tag ${tag.name} (${key.tagIdAtSource})" }
    }

    companion object {
        val logger = KotlinLogging.logger {}
    }
}
