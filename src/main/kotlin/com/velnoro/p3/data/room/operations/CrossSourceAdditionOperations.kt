package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2

/**
 * Handles cross-source PENDING_ADDITION rows for linked tags: seeding candidate cross-refs into
 * sibling tags, cascading additions and removals to siblings, removing PENDING_ADDITION rows when
 * a tag is detached, and promoting pending rows for a source.
 */
class CrossSourceAdditionOperations internal constructor(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagDao: TagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val logger: Logger2,
) {
    /**
     * After [allTagsInGroup] have been linked into a group, seeds PENDING_ADDITION rows so that
     * each tag in the group receives the tracks of the other tags whose parent track it does not
     * already hold.
     *
     * - [orderTagsForCrossSourceSeeding] fixes the iteration order deterministically.
     * - Parents already present in the destination (ACTIVE, PENDING_ADDITION or
     *   SYNCED_UNAVAILABLE rows) are skipped.
     * - Each parent is added to a destination at most once per pass.
     * - Playlist destinations also get position rows.
     */
    suspend fun insertCrossSourceAdditions(
        allTagsInGroup: List<TagEntity>,
    ) {
        // A single tag has no siblings to seed from.
        if (allTagsInGroup.size < 2) return

        // Source ids whose data changed; each is notified once at the end.
        val changedSourceIds = mutableSetOf<Long>()
        val orderedTags = orderTagsForCrossSourceSeeding(allTagsInGroup)
        // Each tag's cross-ref rows in seed order, read once per tag.
        val rowsByTag = orderedTags.associateWith { rowsForTagInSeedOrder(it) }
        // Parent track ids already present in each tag, resolved once per tag.
        val existingParentsByTag =
            rowsByTag.mapValues { (_, rows) ->
                rows.mapNotNull { sourceTrackDao.getById(it.sourceTrackId)?.parentTrackId }.toSet()
            }
        orderedTags.forEach { destination ->
            val existingParentTrackIds = existingParentsByTag[destination].orEmpty()
            // Tag type is compared as the literal string "Playlist".
            val isDestinationPlaylist = destination.type == "Playlist"
            // Collect all candidates for this destination first so positions can be spread
            // across the whole batch.
            val candidates = mutableListOf<PendingAdditionCandidate>()
            orderedTags.forEach { source ->
                if (source.isSameTag(destination)) return@forEach
                val rows = rowsByTag[source] ?: return@forEach
                rows.forEach { sourceRow ->
                    val sourceParentTrack = sourceTrackDao.getById(sourceRow.sourceTrackId) ?: return@forEach
                    val sourceParentTrackId = sourceParentTrack.parentTrackId
                    // existingParentTrackIds already includes PENDING_ADDITION rows, so earlier
                    // candidates are not added twice.
                    if (sourceParentTrackId in existingParentTrackIds) return@forEach
                    // First source in sorted order wins for a given parent. A candidate with a
                    // null sourceTrackId still blocks later duplicates, which is harmless because
                    // resolution depends only on the parent and the destination.
                    if (candidates.any { it.parentTrackId == sourceParentTrackId }) return@forEach
                    candidates +=
                        PendingAdditionCandidate(
                            parentTrackId = sourceParentTrackId,
                            sourceTrackId = resolveOrFindSourceTrackId(sourceParentTrackId, destination),
                        )
                }
            }
            if (candidates.isNotEmpty()) {
                insertPendingAdditionRows(destination, candidates, isDestinationPlaylist)
                changedSourceIds += destination.sourceId
            }
        }
        // Each changed source is notified once, even if several of its tags gained rows.
        notifyAll(changedSourceIds)
        logger.i { "insertCrossSourceAdditions: processed ${allTagsInGroup.size} tags" }
    }

    /** Seeds a single parent track into the sibling linked tags of [tag]. */
    suspend fun cascadeAddToSiblings(
        trackId: Long,
        tag: Tag,
    ) {
        val linkGroupId = tag.linkGroupId ?: return
        val allTagsInGroup = tagDao.getTagsInGroup(linkGroupId)
        val changedSourceIds = mutableSetOf<Long>()
        // The tag is converted to its key so the originating tag can be excluded from its own
        // cascade.
        val syncedTargetTag = tag.toDbKey()
        allTagsInGroup.forEach { destination ->
            if (destination.isSameTag(syncedTargetTag)) return@forEach
            // Skip siblings whose source holds no source track for this parent.
            val resolvedId = resolveOrFindSourceTrackId(trackId, destination) ?: return@forEach
            if (hasExistingRow(resolvedId, destination)) return@forEach
            insertPendingAdditionRows(
                destination,
                listOf(PendingAdditionCandidate(trackId, resolvedId)),
                isPlaylist = destination.type == "Playlist",
            )
            changedSourceIds += destination.sourceId
        }
        notifyAll(changedSourceIds)
    }

    /**
     * Removes a track from all sibling linked tags via cross-references.
     *
     * - PENDING_ADDITION rows are deleted outright.
     * - ACTIVE / SYNCED_UNAVAILABLE rows are staged as PENDING_REMOVAL, unless the sibling tag
     *   cannot remove tracks (`canRemoveTracks == false`).
     * - Rows already PENDING_REMOVAL are left as they are.
     */
    suspend fun cascadeRemovalToSiblings(
        trackId: Long,
        tag: Tag,
    ) {
        val linkGroupId = tag.linkGroupId ?: return
        val allTagsInGroup = tagDao.getTagsInGroup(linkGroupId)
        val changedSourceIds = mutableSetOf<Long>()
        val syncedTargetTag = tag.toDbKey()
        allTagsInGroup.forEach { sibling ->
            if (sibling.isSameTag(syncedTargetTag)) return@forEach
            // A parent can have several source tracks; clean up each one's rows for this sibling tag.
            sourceTrackDao.getByParentTrackId(trackId).forEach { sourceTrack ->
                val siblingTagEntries =
                    sourceTrackTagDao
                        .getBySourceTrackId(sourceTrack.id)
                        .filter {
                            it.tagSource == sibling.tagSource &&
                                it.sourceId == sibling.sourceId &&
                                it.tagIdAtSource == sibling.tagIdAtSource
                        }
                siblingTagEntries.forEach { tagEntry ->
                    when (tagEntry.status) {
                        CrossRefStatus.PENDING_ADDITION -> {
                            // The position row is deleted along with the tag row so that no staged
                            // position outlives its candidate.
                            sourceTrackTagDao.delete(sourceTrack.id, sibling.tagSource, sibling.sourceId, sibling.tagIdAtSource)
                            sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                                sourceTrackId = sourceTrack.id,
                                tagSource = sibling.tagSource,
                                sourceId = sibling.sourceId,
                                tagIdAtSource = sibling.tagIdAtSource,
                            )
                            changedSourceIds += sibling.sourceId
                        }

                        CrossRefStatus.ACTIVE,
                        CrossRefStatus.SYNCED_UNAVAILABLE,
                        -> {
                            // Only stage removal on tags that may remove tracks.
                            if (sibling.canRemoveTracks != false) {
                                sourceTrackTagDao.markAsPendingRemoval(
                                    sourceTrack.id,
                                    sibling.tagSource,
                                    sibling.sourceId,
                                    sibling.tagIdAtSource,
                                )
                                sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
                                    sourceTrack.id,
                                    sibling.tagSource,
                                    sibling.sourceId,
                                    sibling.tagIdAtSource,
                                )
                                changedSourceIds += sibling.sourceId
                            }
                        }

                        CrossRefStatus.PENDING_REMOVAL -> { // already staged; nothing to write
                            // Nothing is written here, but the sibling's source is still notified.
                            changedSourceIds += sibling.sourceId
                        }
                    }
                }
            }
        }
        notifyAll(changedSourceIds)
    }

    /** Removes all PENDING_ADDITION rows for the given tag. */
    suspend fun cleanupPendingAdditionsForTag(tag: Tag) {
        val tagKey = tag.toDbKey()
        sourceTrackTagDao.deletePendingAdditionsForTag(tagKey.tagSource, tagKey.sourceId, tagKey.tagIdAtSource)
        sourceTrackPlaylistPositionDao.deletePendingAdditionsForTag(tagKey.tagSource, tagKey.sourceId, tagKey.tagIdAtSource)
        // Notifies even when no row was deleted.
        sourceChangeNotifier.notifyChange(tagKey.sourceId)
    }

    /**
     * Removes PENDING_ADDITION candidate rows from [remaining] tags when [detached] leaves the
     * group and no [remaining] tag still holds the same parent track synced.
     */
    suspend fun cleanupPendingAdditionsContributedBy(
        detached: TagEntity,
        remaining: List<TagEntity>,
    ) {
        // With fewer than two remaining tags, no candidate rows are cleaned up here.
        if (remaining.size < 2) return
        // Every group tag's seed-order rows read once; resolved parents are cached so a parent
        // shared by several source rows is looked up through sourceTrackDao.getById only once.
        val tagsInGroup = remaining + detached
        val rowsByTag = tagsInGroup.associateWith { rowsForTagInSeedOrder(it) }
        // getOrPut treats a stored null as absent, so a track id with no source track is looked up
        // again on every call; only resolved parents are served from the cache.
        val parentCache = mutableMapOf<Long, Long?>()
        suspend fun parentOf(trackId: Long): Long? =
            parentCache.getOrPut(trackId) { sourceTrackDao.getById(trackId)?.parentTrackId }
        // "Synced" means any live row that is not PENDING_ADDITION, so ACTIVE or
        // SYNCED_UNAVAILABLE.
        fun syncedRows(tag: TagEntity) =
            rowsByTag
                .getValue(tag)
                .filter { it.status != CrossRefStatus.PENDING_ADDITION }
        val detachedParentIds =
            syncedRows(detached).mapNotNull { parentOf(it.sourceTrackId) }.toSet()
        // The detached tag synced nothing, so it contributed no candidates.
        if (detachedParentIds.isEmpty()) return
        // A parent the detached tag contributed is still synced in [remaining] — its candidate
        // rows stay.
        val remainingSyncedParentIds = remaining.flatMap { syncedRows(it) }.mapNotNull { parentOf(it.sourceTrackId) }.toSet()
        // Parents the detached tag synced that no remaining tag syncs. For example, detached {1,
        // 2} minus remaining {2, 3} gives {1}.
        val orphanParentIds = detachedParentIds - remainingSyncedParentIds
        if (orphanParentIds.isEmpty()) return
        remaining.forEach { destination ->
            val stale =
                rowsByTag
                    .getValue(destination)
                    .filter {
                        // Any PENDING_ADDITION row for an orphan parent is removed, whichever tag
                        // seeded it.
                        it.status == CrossRefStatus.PENDING_ADDITION &&
                            parentOf(it.sourceTrackId) in orphanParentIds
                    }
            stale.forEach {
                sourceTrackTagDao.delete(it.sourceTrackId, destination.tagSource, destination.sourceId, destination.tagIdAtSource)
                sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                    sourceTrackId = it.sourceTrackId,
                    tagSource = destination.tagSource,
                    sourceId = destination.sourceId,
                    tagIdAtSource = destination.tagIdAtSource,
                )
            }
            // Notify only destinations that actually lost rows.
            if (stale.isNotEmpty()) sourceChangeNotifier.notifyChange(destination.sourceId)
        }
    }

    /** Promotes all PENDING_ADDITION tag and playlist-position rows for [source]. */
    suspend fun promotePendingAdditionsForSource(source: Source) {
        val sourceTypeEntity = source.toEntity()
        sourceTrackTagDao.promotePendingAdditionsForSource(sourceTypeEntity, source.id)
        sourceTrackPlaylistPositionDao.promotePendingAdditionsForSource(sourceTypeEntity, source.id)
        logger.i { "Promoted PENDING_ADDITION rows for ${source.type.name}:${source.id}" }
    }

    /**
     * sourceTrackId is null when the destination's source has no source track for the parent.
     */
    private data class PendingAdditionCandidate(
        val parentTrackId: Long,
        val sourceTrackId: Long?,
    )

    /**
     * A tag's live (ACTIVE, PENDING_ADDITION, SYNCED_UNAVAILABLE) cross-ref rows in seed order.
     * Playlists are ordered by stored position, followed by rows without a position row; other
     * tags keep the order returned by the DAO.
     */
    private suspend fun rowsForTagInSeedOrder(tagEntity: TagEntity): List<SourceTrackTagEntity> {
        val sourceTrackTags =
            sourceTrackTagDao
                .getByTag(tagEntity.tagSource, tagEntity.sourceId, tagEntity.tagIdAtSource)
                .filter { it.status in listOf(CrossRefStatus.ACTIVE, CrossRefStatus.PENDING_ADDITION, CrossRefStatus.SYNCED_UNAVAILABLE) }

        /**
         * Non-playlists have no positions; DAO order is the seed order.
         */
        if (tagEntity.type != "Playlist") return sourceTrackTags

        /**
         * If a track has several tag rows, the last one wins here.
         */
        val sourceTagByTrack = sourceTrackTags.associateBy { it.sourceTrackId }
        val orderedRows = mutableListOf<SourceTrackTagEntity>()
        val seenTrackIds = mutableSetOf<Long>()
        sourceTrackPlaylistPositionDao
            .getByPlaylist(tagEntity.tagSource, tagEntity.sourceId, tagEntity.tagIdAtSource)
            .filter { it.status in listOf(CrossRefStatus.ACTIVE, CrossRefStatus.PENDING_ADDITION, CrossRefStatus.SYNCED_UNAVAILABLE) }
            .sortedBy { it.position }
            .forEach { playlistPosition ->
                val sourceTagRow =
                    sourceTagByTrack[playlistPosition.sourceTrackId]
                        ?: SourceTrackTagEntity(
                            sourceTrackId = playlistPosition.sourceTrackId,
                            tagSource = tagEntity.tagSource,
                            sourceId = tagEntity.sourceId,
                            tagIdAtSource = tagEntity.tagIdAtSource,
                            status = playlistPosition.status,
                        )
                orderedRows += sourceTagRow
                // Marks the track as placed so its tag row is not appended again after the
                // positioned rows.
                seenTrackIds += playlistPosition.sourceTrackId
            }

        // Rows without a live position row follow in their original order.
        sourceTrackTags
            .filterNot { it.sourceTrackId in seenTrackIds }
            .forEach { orderedRows += it }

        return orderedRows
    }

    /**
     * Deterministic [insertCrossSourceAdditions] source/destination order: sort by stable tag
     * identity — type, sourceId, then tagIdAtSource.
     */
    private fun orderTagsForCrossSourceSeeding(tags: List<TagEntity>): List<TagEntity> =
        tags.sortedWith(compareBy<TagEntity> { it.type }.thenBy { it.sourceId }.thenBy { it.tagIdAtSource })

    /**
     * Returns the first source track of the parent that lives in the target's source (type and
     * id), or null if that source has none.
     */
    private suspend fun resolveOrFindSourceTrackId(
        parentTrackId: Long,
        targetTag: TagEntity,
    ): Long? =
        sourceTrackDao
            .getByParentTrackId(parentTrackId)
            .firstOrNull { it.sourceType == targetTag.tagSource && it.sourceId == targetTag.sourceId }
            ?.id

    /**
     * Whether the source track already has a live (non-PENDING_REMOVAL) cross-ref row for the
     * tag or, for playlists, a live position row in it.
     */
    private suspend fun hasExistingRow(
        sourceTrackId: Long,
        tagEntity: TagEntity,
    ): Boolean {
        val existingTagRow =
            sourceTrackTagDao
                .getBySourceTrackId(sourceTrackId)
                .firstOrNull {
                    it.tagSource == tagEntity.tagSource &&
                        it.sourceId == tagEntity.sourceId &&
                        it.tagIdAtSource == tagEntity.tagIdAtSource
                }
        // A PENDING_REMOVAL row does not count as present, so the track can be seeded again.
        if (existingTagRow != null && existingTagRow.status != CrossRefStatus.PENDING_REMOVAL) {
            return true
        }

        // Non-playlists have no position rows, so the tag-row check is the whole answer.
        if (tagEntity.type != "Playlist") return false
        val existingPositions =
            sourceTrackPlaylistPositionDao.getByPlaylist(
                tagEntity.tagSource,
                tagEntity.sourceId,
                tagEntity.tagIdAtSource,
            )
        return existingPositions.any {
            it.sourceTrackId == sourceTrackId && it.status != CrossRefStatus.PENDING_REMOVAL
        }
    }

    private suspend fun insertPendingAdditionRows(
        tagEntity: TagEntity,
        candidates: List<PendingAdditionCandidate>,
        isPlaylist: Boolean,
    ) {
        candidates.forEach { candidate ->
            val existingSourceTrackId = candidate.sourceTrackId ?: return@forEach
            sourceTrackTagDao.insert(
                SourceTrackTagEntity(
                    sourceTrackId = existingSourceTrackId,
                    tagSource = tagEntity.tagSource,
                    sourceId = tagEntity.sourceId,
                    tagIdAtSource = tagEntity.tagIdAtSource,
                    status = CrossRefStatus.PENDING_ADDITION,
                ),
            )
        }

        if (!isPlaylist) return
        // Playlists also get position rows, appended after the current highest position.
        val existingPositions =
            sourceTrackPlaylistPositionDao.getByPlaylist(
                tagEntity.tagSource,
                tagEntity.sourceId,
                tagEntity.tagIdAtSource,
            )

        // PENDING_REMOVAL rows still count toward the maximum, so new rows land after staged
        // removals too. An empty playlist starts from 0, so the first new position equals the gap.
        val highestPosition = existingPositions.maxOfOrNull { it.position } ?: 0
        val existingLiveTracks =
            existingPositions
                .filter { it.status != CrossRefStatus.PENDING_REMOVAL }
                .map { it.sourceTrackId }
                .toSet()
        // Skip candidates that already have a live position row in this playlist.
        val newCandidates =
            candidates.filter { candidate ->
                val existingSourceTrackId = candidate.sourceTrackId ?: return@filter false
                // This filter drops null sourceTrackIds, which is what makes the `!!` below safe.
                existingSourceTrackId !in existingLiveTracks
            }

        // Spread positions over the remaining int range after highestPosition, with a step
        // between 1 and 65536, so large batches don't overflow.
        val availableSpace = Int.MAX_VALUE.toLong() - highestPosition.toLong()
        // The gap is the space left after highestPosition divided by one more than the batch size,
        // clamped to 1..65536. For example, with highestPosition 100 and 3 new candidates,
        // 2147483547 / 4 is far above the cap, so the gap is 65536 and the positions are 65636,
        // 131172 and 196708.
        val positionGap = (availableSpace / (newCandidates.size + 1)).coerceIn(1L, 65536L).toInt()
        newCandidates.forEachIndexed { index, candidate ->
            val existingSourceTrackId = candidate.sourceTrackId!!
            sourceTrackPlaylistPositionDao.insert(
                SourceTrackPlaylistPositionEntity(
                    sourceTrackId = existingSourceTrackId,
                    tagSource = tagEntity.tagSource,
                    sourceId = tagEntity.sourceId,
                    tagIdAtSource = tagEntity.tagIdAtSource,
                    position = highestPosition + positionGap * (index + 1),
                    status = CrossRefStatus.PENDING_ADDITION,
                ),
            )
        }
    }

    /**
     * A set is passed, so each source id is notified exactly once.
     */
    private suspend fun notifyAll(sourceIds: Set<Long>) =
        sourceIds.forEach { sourceChangeNotifier.notifyChange(it) }

    private fun Source.toEntity(): SourceTypeEntity = type.toEntity()

    private fun TagEntity.isSameTag(other: TagEntity): Boolean =
        tagSource == other.tagSource &&
            sourceId == other.sourceId &&
            tagIdAtSource == other.tagIdAtSource

    private fun TagEntity.isSameTag(key: TagDbKey): Boolean =
        tagSource == key.tagSource &&
            sourceId == key.sourceId &&
            tagIdAtSource == key.tagIdAtSource
}

/**
 * Equals 2^16, so one gap can be halved sixteen times before reaching 1.
 */
private const val DEFAULT_POSITION_GAP = 65536

private const val TAG = "CrossSourceAdditionOps"
