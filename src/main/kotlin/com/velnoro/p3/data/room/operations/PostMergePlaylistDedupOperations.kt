/*
 * Cleans up playlists after several tracks have been merged into one primary track.
 * dedupPlaylistsAfterMerge first finds every ordered playlist that holds a source track from the
 * merge. In each one it keeps the primary track's entries from only one pre-merge track, then
 * writes the shortened list back through PlaylistEntryOperations with soft deletions deferred. It
 * then calls moveEntriesOntoOwnSourceCopies, which moves playlist positions and tag links held by
 * a source copy from another source onto the primary track's copy from the playlist's own source.
 * The result carries the link group ids of every playlist that was rewritten.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Holds no state beyond the injected DAOs and helpers, so each call works only from what it reads
 * from the database.
 */
internal class PostMergePlaylistDedupOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagDao: TagDao,
    private val entityBuilders: EntityBuilders,
    private val playlistEntryOps: PlaylistEntryOperations,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
) {
    /**
     * The map sends each pre-merge track id to the source track ids it contributed.
     * trackRepository is only handed on to replacePlaylistPositions for its cross-references. When
     * allowReorder is false, only playlists whose source type is Tangle are rewritten.
     */
    suspend fun dedupPlaylistsAfterMerge(
        primaryTrackId: Long,
        sourceTrackIdsByPreMergeTrackId: Map<Long, Set<Long>>,
        trackRepository: TrackRepository? = null,
        allowReorder: Boolean = true,
    ): PostMergePlaylistDedupResult {
        // With no source tracks there is nothing to look up, so the call returns an empty result
        // and skips the move step as well.
        val sourceTrackIds = sourceTrackIdsByPreMergeTrackId.values.flatten().toSet()
        if (sourceTrackIds.isEmpty()) {
            return PostMergePlaylistDedupResult(emptySet())
        }
        // Inverts the input map; if one source track id is listed under two pre-merge tracks,
        // toMap keeps the last pairing.
        val preMergeTrackIdBySourceTrackId = sourceTrackIdsByPreMergeTrackId
            .flatMap { (preMergeTrackId, ids) -> ids.map { it to preMergeTrackId } }
            .toMap()
        val positions = sourceTrackPlaylistPositionDao.getBySourceTrackIds(sourceTrackIds.toList())
        // Distinct keys mean each playlist is rewritten once, however many merged source tracks it
        // holds.
        val tagKeys = positions.map { it.playlistKey() }.distinct()
        val affectedLinkGroups = linkedSetOf<Long>()

        for (key in tagKeys) {
            // A playlist whose tag row is missing, or cannot be built into a tag, is left alone.
            val tagEntity = tagDao.getTag(key.tagSource, key.sourceId, key.tagIdAtSource) ?: continue
            val tag = entityBuilders.buildTag(tagEntity) ?: continue
            // Only playlists with an order are deduplicated, since they are rewritten as position
            // lists.
            if (!tag.capabilities.hasOrder) continue
            if (!allowReorder && tag.source.source.type != SourceType.Tangle) continue

            // Sorting by position keeps the surviving entries in playlist order and makes "first
            // item" mean the earliest entry.
            val items = playlistEntryOps.getPlaylistPositionsForTag(tag).sortedBy { it.position }
            val dedupedItems = dedupPlaylistItems(
                items = items,
                primaryTrackId = primaryTrackId,
                preMergeTrackIdBySourceTrackId = preMergeTrackIdBySourceTrackId,
            )
            // An unchanged size means nothing was dropped, so the playlist is not rewritten and
            // its link group is not reported.
            if (dedupedItems.size == items.size) continue

            playlistEntryOps.replacePlaylistPositions(
                tag = tag,
                source = tag.source.source,
                items = dedupedItems,
                trackRepositoryForCrossRef = trackRepository,
                deferSoftDeletions = true,
            )

            // The linked set keeps each link group id once, in the order the playlists were
            // processed.
            tag.linkGroupId?.let { affectedLinkGroups.add(it) }
        }

        // Move entries held by a source copy of another source onto the copy
        // that belongs to the playlist's own source.
        moveEntriesOntoOwnSourceCopies(primaryTrackId, preMergeTrackIdBySourceTrackId)

        return PostMergePlaylistDedupResult(affectedLinkGroups)
    }

    /**
     * Needs at least two source copies under the primary track, since a single copy has nothing to
     * move onto.
     */
    private suspend fun moveEntriesOntoOwnSourceCopies(
        primaryTrackId: Long,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
    ) {
        val postMergeSourceTracks = sourceTrackDao.getByParentTrackId(primaryTrackId)
        if (postMergeSourceTracks.size < 2) return

        val sourceTrackById = postMergeSourceTracks.associateBy { it.id }
        val postMergeSourceTrackIds = postMergeSourceTracks.map { it.id }

        val movablePositions = sourceTrackPlaylistPositionDao
            .getBySourceTrackIds(postMergeSourceTrackIds)
            .filter { it.isMovable(sourceTrackById, preMergeTrackIdBySourceTrackId, postMergeSourceTracks) }

        val movableTags = sourceTrackTagDao
            .getActiveBySourceTrackIds(postMergeSourceTrackIds)
            .filter { it.isMovable(sourceTrackById, preMergeTrackIdBySourceTrackId, postMergeSourceTracks) }

        val affectedPlaylists = (movablePositions.map { it.playlistKey() } +
            movableTags.map { it.playlistKey() }).distinct()

        for (playlistKey in affectedPlaylists) {
            // The own copy is a source track from the same source type and source id as the
            // playlist, with the lowest id winning when there are several; a playlist with none is
            // skipped.
            val ownCopy = postMergeSourceTracks
                .filter { it.isOwnCopyFor(playlistKey) }
                .minByOrNull { it.id } ?: continue

            // Read before any entries move, so it shows whether the own copy already had a tag
            // link beforehand.
            val existingOwnCopyTag = sourceTrackTagDao
                .getByTag(playlistKey.tagSource, playlistKey.sourceId, playlistKey.tagIdAtSource)
                .firstOrNull { it.sourceTrackId == ownCopy.id }
            // Starts true when the own copy already has an entry here, and becomes true after the
            // first insert.
            var ownCopyAlreadyHasPlaylistEntry = sourceTrackPlaylistPositionDao
                .getByPlaylist(playlistKey.tagSource, playlistKey.sourceId, playlistKey.tagIdAtSource)
                .any { it.sourceTrackId == ownCopy.id }

            val positionsToMove = movablePositions.filter { it.playlistKey() == playlistKey }
            for (position in positionsToMove) {
                // Each entry is deleted and then reinserted on the own copy at the same position
                // and marked ACTIVE. Example: two moved entries with no provider entry id, and an
                // own copy with none yet: the first is reinserted and the second is only deleted.
                sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                    sourceTrackId = position.sourceTrackId,
                    tagSource = playlistKey.tagSource,
                    sourceId = playlistKey.sourceId,
                    tagIdAtSource = playlistKey.tagIdAtSource,
                    position = position.position,
                )
                // Entries without a provider entry id are not re-inserted once the
                // own copy already has an entry in this playlist.
                val hasProviderEntryId = !position.playlistItemIdAtSource.isNullOrBlank()
                if (ownCopyAlreadyHasPlaylistEntry && !hasProviderEntryId) continue
                sourceTrackPlaylistPositionDao.insert(
                    position.copy(
                        sourceTrackId = ownCopy.id,
                        status = CrossRefStatus.ACTIVE,
                    ),
                )
                ownCopyAlreadyHasPlaylistEntry = true
            }

            // Source track ids that still hold any entry in this playlist after the moves.
            val positionsRemaining = sourceTrackPlaylistPositionDao
                .getByPlaylist(playlistKey.tagSource, playlistKey.sourceId, playlistKey.tagIdAtSource)
                .map { it.sourceTrackId }
            val movedSourceTrackIds = HashSet<Long>(positionsRemaining)

            val tagsToClearOld = movableTags.filter { it.playlistKey() == playlistKey }
            // A moved tag link is deleted only when its source track no longer holds an entry in
            // this playlist; otherwise the link stays.
            for (tag in tagsToClearOld) {
                if (tag.sourceTrackId !in movedSourceTrackIds) {
                    sourceTrackTagDao.delete(
                        sourceTrackId = tag.sourceTrackId,
                        tagSource = playlistKey.tagSource,
                        sourceId = playlistKey.sourceId,
                        tagIdAtSource = playlistKey.tagIdAtSource,
                    )
                }
            }
            // Makes sure the own copy's tag link is ACTIVE: it is inserted if missing, has its
            // status updated if it exists with another status, and is left as is if already
            // ACTIVE.
            when (existingOwnCopyTag?.status) {
                null -> sourceTrackTagDao.insert(
                    SourceTrackTagEntity(
                        sourceTrackId = ownCopy.id,
                        tagSource = playlistKey.tagSource,
                        sourceId = playlistKey.sourceId,
                        tagIdAtSource = playlistKey.tagIdAtSource,
                        status = CrossRefStatus.ACTIVE,
                    ),
                )
                CrossRefStatus.ACTIVE -> Unit
                else -> sourceTrackTagDao.updateStatus(
                    sourceTrackId = ownCopy.id,
                    tagSource = playlistKey.tagSource,
                    sourceId = playlistKey.sourceId,
                    tagIdAtSource = playlistKey.tagIdAtSource,
                    status = CrossRefStatus.ACTIVE,
                )
            }
        }
    }

    /**
     * Considers only items for the primary track whose source track came from the merge. Example
     * with primary 1: items A (pre-merge 1), B (pre-merge 7) and C (pre-merge 1) keep A and C and
     * drop B.
     */
    private fun dedupPlaylistItems(
        items: List<SnapshotItem>,
        primaryTrackId: Long,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
    ): List<SnapshotItem> {
        val primaryPreMergeItems = items.filter {
            isPrimaryPreMergeItem(it, primaryTrackId, preMergeTrackIdBySourceTrackId)
        }
        val uniquePreMergeTrackIds = primaryPreMergeItems
            .mapNotNull { it.sourceTrackId }
            .mapNotNull { preMergeTrackIdBySourceTrackId[it] }
            .distinct()
        // If the merged items all come from one pre-merge track, there are no duplicates to
        // remove.
        if (uniquePreMergeTrackIds.size < 2) return items

        val keptPreMergeTrackId = choosePreMergeTrackIdToKeep(
            items = primaryPreMergeItems,
            primaryTrackId = primaryTrackId,
            preMergeTrackIdBySourceTrackId = preMergeTrackIdBySourceTrackId,
        ) ?: return items
        // Items that are not merged items of the primary track are always kept.
        return items.filterNot { item ->
            if (!isPrimaryPreMergeItem(item, primaryTrackId, preMergeTrackIdBySourceTrackId)) return@filterNot false
            val preMergeTrackId = item.sourceTrackId?.let { preMergeTrackIdBySourceTrackId[it] }
            preMergeTrackId != keptPreMergeTrackId
        }
    }

    /**
     * True only when the item points at the primary track and its source track is a key in the
     * merge map.
     */
    private fun isPrimaryPreMergeItem(
        item: SnapshotItem,
        primaryTrackId: Long,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
    ): Boolean {
        return item.trackId == primaryTrackId &&
            item.sourceTrackId?.let { preMergeTrackIdBySourceTrackId.containsKey(it) } == true
    }

    /**
     * Prefers the primary track's own pre-merge entries. Otherwise it picks the pre-merge track of
     * the first item that maps to one; with sorted input, that is the earliest entry.
     */
    private fun choosePreMergeTrackIdToKeep(
        items: List<SnapshotItem>,
        primaryTrackId: Long,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
    ): Long? {
        val keepPrimary = items.any {
            val preMergeTrackId = it.sourceTrackId?.let { id -> preMergeTrackIdBySourceTrackId[id] }
            preMergeTrackId == primaryTrackId
        }
        return if (keepPrimary) {
            primaryTrackId
        } else {
            items.firstNotNullOfOrNull { it.sourceTrackId?.let { id -> preMergeTrackIdBySourceTrackId[id] } }
        }
    }

    /**
     * Identifies a playlist by source type, source id and tag id at source; data-class equality is
     * what distinct and the key comparisons rely on.
     */
    private data class PlaylistKey(
        val tagSource: SourceTypeEntity,
        val sourceId: Long,
        val tagIdAtSource: String,
    )

    private fun SourceTrackPlaylistPositionEntity.playlistKey(): PlaylistKey {
        return PlaylistKey(tagSource, sourceId, tagIdAtSource)
    }

    private fun SourceTrackTagEntity.playlistKey(): PlaylistKey {
        return PlaylistKey(tagSource, sourceId, tagIdAtSource)
    }

    /**
     * A source track is a playlist's own copy when its source type and source id match the
     * playlist's.
     */
    private fun SourceTrackEntity.isOwnCopyFor(key: PlaylistKey): Boolean {
        return sourceType == key.tagSource && sourceId == key.sourceId
    }

    /**
     * Entries in Tangle playlists never move, and neither do entries already on an own copy or
     * entries from source tracks outside the merge. An entry moves only when an own copy exists
     * and came from a different pre-merge track. Example: if the own copy came from pre-merge 5,
     * an entry from pre-merge 9 moves and one from pre-merge 5 stays.
     */
    private fun SourceTrackPlaylistPositionEntity.isMovable(
        sourceTrackById: Map<Long, SourceTrackEntity>,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
        postMergeSourceTracks: List<SourceTrackEntity>,
    ): Boolean {
        if (tagSource == SourceTypeEntity.Tangle) return false
        val entity = sourceTrackById[sourceTrackId] ?: return false
        val playlistKey = playlistKey()
        if (entity.isOwnCopyFor(playlistKey)) return false
        val preMergeTrackId = preMergeTrackIdBySourceTrackId[sourceTrackId] ?: return false
        val ownCopyPreMergeIds = postMergeSourceTracks
            .filter { it.isOwnCopyFor(playlistKey) }
            .map { preMergeTrackIdBySourceTrackId[it.id] }
        return ownCopyPreMergeIds.isNotEmpty() && preMergeTrackId !in ownCopyPreMergeIds
    }

    /**
     * Applies the same rules as the position check, but to tag links, so positions and links for
     * one playlist are chosen alike.
     */
    private fun SourceTrackTagEntity.isMovable(
        sourceTrackById: Map<Long, SourceTrackEntity>,
        preMergeTrackIdBySourceTrackId: Map<Long, Long>,
        postMergeSourceTracks: List<SourceTrackEntity>,
    ): Boolean {
        if (tagSource == SourceTypeEntity.Tangle) return false
        val entity = sourceTrackById[sourceTrackId] ?: return false
        val playlistKey = playlistKey()
        if (entity.isOwnCopyFor(playlistKey)) return false
        val preMergeTrackId = preMergeTrackIdBySourceTrackId[sourceTrackId] ?: return false
        val ownCopyPreMergeIds = postMergeSourceTracks
            .filter { it.isOwnCopyFor(playlistKey) }
            .map { preMergeTrackIdBySourceTrackId[it.id] }
        return ownCopyPreMergeIds.isNotEmpty() && preMergeTrackId !in ownCopyPreMergeIds
    }
}
