package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.migrationAware
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformLatest

/**
 * TagOperations — tag CRUD backed by the Room database.
 */
@Suppress("UNUSED_PARAMETER")
class TagOperations(
    internal val tagDao: TagDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val trackDeletionOps: TrackDeletionOperations,
    private val visibilityOps: VisibilityOperations,
    private val readMode: StateFlow<ReadMode>,
) {
    // ──────────────────────────────────────────────────────────────────────────
    // Write
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun permanentlyDeleteTag(idAtSource: String, source: Source): Either<Marker, Unit> = try {
        // The override and metadata are cleared before the tag row itself, so no dependent data is
        // left behind.
        visibilityOps.clearListUserOverride(source.type, source.id, idAtSource)
        metadataDao.deleteMetadataForEntityAtSource(idAtSource, MetadataEntityType.Tag, source.type.toEntity(), source.id)
        tagDao.deleteTag(source.type.toEntity(), source.id, idAtSource)
        // Listeners are notified only after every delete has run. A failure earlier skips the
        // notification and returns DatabaseError.
        sourceChangeNotifier.notifyChange(source.id)
        Unit.right()
    } catch (e: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // reported as a database error.
        if (e is CancellationException) throw e
        logger.error(TAG, e) { "permanentlyDeleteTag failed: ${e.message}" }
        Marker.DatabaseError.left()
    }

    suspend fun deleteDanglingTracksForTag(tag: Tag): Either<Marker, Unit> = try {
        val tagSource = tag.source.source
        val parentIds = sourceTrackTagDao.getParentTrackIdsForTag(
            tag.source.id,
            tagSource.type.toEntity(),
            tagSource.id,
        )
        // With no parent tracks, nothing is deleted and the result is still Right.
        for (parentId in parentIds) {
            val siblings = sourceTrackTagDao.getLiveTagsForParentTrack(parentId)
            // A parent track whose live tags all share a single tag key is deleted.
            val distinctComposites = siblings.map { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }.toSet()
            // Live tag rows are reduced to their (tagSource, sourceId, tagIdAtSource) key. For
            // example, two rows with the same key give a set of size 1, so the track is deleted.
            // Rows with two keys give size 2, and an empty list gives 0, so the track is kept.
            if (distinctComposites.size == 1) trackDeletionOps.deleteTrackById(parentId)
        }
        Unit.right()
    } catch (e: Exception) {
        // Cancellation is rethrown here for the same reason as in permanentlyDeleteTag.
        if (e is CancellationException) throw e
        logger.error(TAG, e) { "deleteDanglingTracksForTag failed: ${e.message}" }
        Marker.DatabaseError.left()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Read
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun getTag(idAtSource: String, source: Source): Tag? =
        tagDao.getTag(source.type.toEntity(), source.id, idAtSource)
            ?.let { buildTag(it) }

    fun observeTag(idAtSource: String, source: Source): Flow<Tag?> {
        val entity = source.type.toEntity()
        return migrationAware(
            readMode,
            { tagDao.observeTag(entity, source.id, idAtSource).mapLatest { it?.let { buildTag(it) } } },
            { tagDao.observeTag(entity, source.id, idAtSource).mapLatest { it?.let { buildTag(it) } } },
        )
    }

    /**
     * Reactive flow of sibling tags — all tags that share a MetadataLinkGroup with the given tag.
     * Emits an empty list when no link group exists.
     * Deduplicates by tagUn, excluding the source tag itself.
     * Mapping is computed on Dispatchers.Default.
     */
    fun observeSiblingTags(tag: Tag): Flow<List<Tag>> {
        // distinctUntilChanged keeps a repeated group id from restarting the inner subscription.
        // transformLatest cancels the previous group's flow when the id changes.
        val key = tag.toDbKey()
        return tagDao.observeLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource)
            .distinctUntilChanged()
            .transformLatest { groupId ->
                if (groupId == null) {
                    // A null group id emits an empty list once and subscribes to nothing.
                    emit(emptyList())
                    return@transformLatest
                }
                // The tag's own full key is excluded, and among rows sharing a tagUn only the
                // first is kept.
                emitAll(
                    tagDao.observeTagsForLinkGroup(groupId)
                        .mapLatest { tags ->
                            tags
                                .filter { !(it.tagSource == key.tagSource && it.sourceId == key.sourceId && it.tagIdAtSource == key.tagIdAtSource) }
                                .distinctBy { it.tagUn }
                                .mapNotNull { buildTag(it) }
                        }
                )
            }
            .flowOn(Dispatchers.Default)
    }

    // ──────────────────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "TagOperations"
    }
}
