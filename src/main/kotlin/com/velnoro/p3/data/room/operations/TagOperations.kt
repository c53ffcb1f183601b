/*
 * Reads and writes tags (lists) in the local Room database and keeps their link groups, track
 * relations and change notifications consistent. Writes go through the DAOs and then through
 * SourceChangeNotifier, so observers of the affected source or list refresh. Most public methods
 * catch exceptions, rethrow CancellationException so coroutine cancellation still propagates, log
 * the error, and return an Either.Left. Link groups tie tags across sources: linkTags merges every
 * group involved into the lowest existing group id, while unlinkTag, discardPendingCreation and
 * markTagAsPendingDeletion clean up cross-source pending additions before clearing membership and
 * then call dissolveGroupIfCollapsed. Deletion is staged: ordinary tags move to PendingDeletion
 * through updateTag and can come back through restoreTag, while pending-creation and Tangle tags
 * are removed directly through a callback the caller supplies.
 */
package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.components.SourceResolver
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.alwaysCurrentReadMode
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import arrow.core.right
import com.velnoro.p3.data.room.migration.migrationAware
import com.velnoro.djlibrary.domain.core.Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.transformLatest
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.logging.Logger2
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import com.velnoro.djlibrary.domain.core.TagSource
import arrow.core.flatMap
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.djlibrary.domain.core.DomainError
import com.velnoro.djlibrary.domain.core.DomainFailure
import com.velnoro.djlibrary.domain.core.ListKeyChange
import com.velnoro.p3.data.room.isUserVisibleIn
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.platform.spotify.api.AuthApiUtils
import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.TagLookupError

@Suppress("UNUSED_PARAMETER")
class TagOperations internal constructor(
    private val trackDao: TrackDao,
    @PublishedApi internal val tagDao: TagDao,
    private val linkGroupDao: LinkGroupDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    internal val entityBuilders: EntityBuilders,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val trackDeletionOps: TrackDeletionOperations,
    private val sourceResolver: SourceResolver,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val analytics: AnalyticsTracker,
    private val visibilityOps: VisibilityOperations,
    private val readMode: StateFlow<ReadMode> = alwaysCurrentReadMode(),
) {


    /**
     * Holds the log tag and a logger that calls Logger2.getInstance() on every access instead of
     * caching the instance.
     */
    companion object {
        private const val TAG = "TagOperations"
        private val logger: Logger2
            get() = Logger2.getInstance()
    }

    /**
     * Delegates to EntityBuilders. A null result means the row could not be turned into a Tag;
     * callers drop such rows with mapNotNull or skip them with continue.
     */
    private suspend fun buildTag(entity: TagEntity): Tag? {
        return entityBuilders.buildTag(entity)
    }

    /**
     * Writes the tag row first, then one metadata row for each entity that tag.source.metadata
     * maps to, keyed by MetadataEntityType.Tag, the id at source and the source. Nothing is
     * notified here; each caller sends its own notification afterwards.
     */
    private suspend fun insertTag(tag: Tag) {
        tagDao.insertTag(tag.toEntity())
        val metadataEntities = tag.source.metadata.toEntity(
            MetadataEntityType.Tag,
            tag.source.id,
            tag.source.source
        )
        for (metadataEntity in metadataEntities) {
            metadataDao.insert(metadataEntity)
        }
    }

    /**
     * Inserts a tag, notifies listeners of the change and returns the tag as read back
     * from the database, or null if it cannot be found there.
     */
    private suspend fun insertAndFetchTag(tag: Tag): Tag? {
        // The composite key is derived once and reused for the notification and for the read-back,
        // so both use exactly the key the row was stored under.
        val key = tag.toDbKey()
        insertTag(tag)
        sourceChangeNotifier.notifyListChange(key.sourceId, key.tagIdAtSource)
        // Reading back by the same composite key means the result reflects the stored row, not the
        // object that was passed in.
        val entity = tagDao.getTag(
            key.tagSource,
            key.sourceId,
            key.tagIdAtSource
        )
        return entity?.let { buildTag(it) }
    }

    /**
     * Removes the relationship between a specific source track and a tag by deleting
     * its tag and playlist position rows, keeping both entities intact.
     */
    suspend fun removeTagFromTracksPermanently(
        trackId: Long,
        tag: Tag,
    ): Either<Marker, Unit> {
        return try {
            val key = tag.toDbKey()
            // Playlist position rows are removed before the tag relation rows. Both deletes are
            // limited to this one parent track and to the tag's full key (tag source, source id,
            // id at source), so the same tag's rows on other tracks stay untouched.
            sourceTrackPlaylistPositionDao.deleteAllForParentTrack(
                trackId,
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource
            )
            sourceTrackTagDao.deleteAllForParentTrack(
                trackId,
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource
            )
            sourceChangeNotifier.notifyListChange(key.sourceId, key.tagIdAtSource)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown, not turned into a Left, so a cancelled coroutine stops
            // instead of reporting an ordinary failure.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) {
                "removeTagFromTracksPermanently failed: ${e.message}"
            }
            Marker.instance.left()
        }
    }

/**
 * TagOperations — tag CRUD backed by the Room database.
 */

    // ──────────────────────────────────────────────────────────────────────────
    // Write
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun permanentlyDeleteTag(idAtSource: String, source: Source): Either<Marker, Unit> = try {
        // Clears the user visibility override, then the tag's metadata rows, then the tag row
        // itself. Afterwards notifyChange refreshes the whole source instead of a single list.
        visibilityOps.clearListUserOverride(source.type, source.id, idAtSource)
        metadataDao.deleteMetadataForEntityAtSource(idAtSource, MetadataEntityType.Tag, source.type.toEntity(), source.id)
        tagDao.deleteTag(source.type.toEntity(), source.id, idAtSource)
        sourceChangeNotifier.notifyChange(source.id)
        Unit.right()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logger.errorWithThrowable(TAG, e) { "permanentlyDeleteTag failed: ${e.message}" }
        Marker.DatabaseError.left()
    }

    /**
     * Finds every parent track that carries this tag and deletes those left with a single distinct
     * live tag key. For example, a track whose live rows are (A) and (A) collapses to one key and
     * is deleted, a track with (A) and (B) has two keys and is kept, and a track with no live rows
     * has zero keys and is also kept.
     */
    suspend fun deleteDanglingTracksForTag(tag: Tag): Either<Marker, Unit> = try {
        val tagSource = tag.source.source
        val parentIds = sourceTrackTagDao.getParentTrackIdsForTag(
            tag.source.id,
            tagSource.type.toEntity(),
            tagSource.id,
        )
        for (parentId in parentIds) {
            val siblings = sourceTrackTagDao.getLiveTagsForParentTrack(parentId)
            // A parent track whose live tags all share a single tag key is deleted.
            val distinctComposites = siblings.map { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }.toSet()
            if (distinctComposites.size == 1) trackDeletionOps.deleteTrackById(parentId)
        }
        Unit.right()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logger.errorWithThrowable(TAG, e) { "deleteDanglingTracksForTag failed: ${e.message}" }
        Marker.DatabaseError.left()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Read
    // ──────────────────────────────────────────────────────────────────────────

    suspend fun getTag(idAtSource: String, source: Source): Tag? =
        tagDao.getTag(source.type.toEntity(), source.id, idAtSource)
            ?.let { buildTag(it) }

    /**
     * mapLatest cancels a Tag build that is still running when a newer row arrives. A missing row
     * is emitted as null.
     */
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
     * Deduplicates by tag key (source, source id, id at source), excluding the source tag itself.
     * Mapping is computed on Dispatchers.Default.
     */
    fun observeSiblingTags(tag: Tag): Flow<List<Tag>> {
        val key = tag.toDbKey()
        // distinctUntilChanged stops repeated emissions of the same group id from restarting the
        // sibling query. transformLatest cancels the previous sibling subscription whenever the id
        // changes; for example, a move from group 7 to group 9 drops the group 7 flow and starts
        // observing group 9.
        return tagDao.observeLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource)
            .distinctUntilChanged()
            .transformLatest { groupId ->
                if (groupId == null) {
                    // After emitting the empty list the block ends, so nothing more is emitted
                    // until the tag's group id changes again.
                    emit(emptyList())
                    return@transformLatest
                }
                // The tag's own full key is excluded, and among rows sharing a tag key only the
                // first is kept.
                emitAll(
                    tagDao.observeSiblings(groupId, key.tagSource, key.sourceId, key.tagIdAtSource)
                        .mapLatest { tags ->
                            tags
                                .filter { !(it.tagSource == key.tagSource && it.sourceId == key.sourceId && it.tagIdAtSource == key.tagIdAtSource) }
                                .distinctBy { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }
                                .mapNotNull { buildTag(it) }
                        }
                )
            }
            .flowOn(Dispatchers.Default)
    }

    /**
     * Merges/creates link group for provided tags.
     *
     * @param tags List of tags to link
     * @return Either error or success
     */
    @OptIn(ExperimentalUuidApi::class)
    suspend fun linkTags(tags: List<Tag>): Either<Marker, Unit> {
        return try {
            // Linking needs at least two tags, so an empty or single-element list succeeds without
            // touching the database.
            if (tags.size < 2) {
                return Either.Right(Unit)
            }

            // Get IDs for all tags
            val tagTriples = tags.map { tag ->
                Triple(tag.source.source.type.toEntity(), tag.source.source.id, tag.source.id)
            }.toSet()

            // Find existing link groups
            val existingGroupIds = tagTriples
                .mapNotNull { (sourceType, sourceId, tagId) ->
                    tagDao.getLinkGroupId(sourceType, sourceId, tagId)
                }
                .toSet()
                .mapNotNull { groupId -> linkGroupDao.getById(groupId)?.id }

            // Use existing group or create new one
            val targetGroupId = if (existingGroupIds.isEmpty()) {
                // When no existing group is found, a new group is created with a random UUID and
                // named after the first input tag. The id returned by the insert becomes the
                // target.
                linkGroupDao.insert(
                    LinkGroupEntity(
                        uuid = Uuid.random().toString(),
                        name = tags.first().name
                    )
                )
            } else {
                // With several existing groups the lowest id wins. For example, tags in groups 4
                // and 9 plus one unlinked tag give target 4: the members of group 9 move to 4,
                // group 9 is deleted, and the unlinked tag is assigned to 4.
                existingGroupIds.min()
            }

            // Collect all tag triples including existing group members
            val existingMemberTriples = existingGroupIds.distinct()
                .flatMap { groupId -> tagDao.getTagsInGroup(groupId) }
                .map { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }
                .toSet()
            val allTagTriples = (existingMemberTriples + tagTriples).toList()

            // Merge other existing groups into target
            existingGroupIds
                .distinct()
                .filter { it != targetGroupId }
                .forEach { otherGroupId ->
                    val groupTags = tagDao.getTagsInGroup(otherGroupId)
                    // Each member of a group being merged is re-pointed to the target before that
                    // group's row is deleted, so no tag is left with a group id whose row is gone.
                    groupTags.forEach { tag ->
                        tagDao.setLinkGroupId(tag.tagSource, tag.sourceId, tag.tagIdAtSource, targetGroupId)
                    }
                    linkGroupDao.delete(otherGroupId)
                }

            // Assign all tags to target group
            allTagTriples.forEach { (sourceType, sourceId, tagId) ->
                tagDao.setLinkGroupId(sourceType, sourceId, tagId, targetGroupId)
            }

            // Notify each affected source once
            allTagTriples.map { it.second }.distinct().forEach { sourceId ->
                sourceChangeNotifier.notifyChange(sourceId)
            }

            // Add cross-source tag associations for the linked group
            val linkedTags = tagDao.getTagsInGroup(targetGroupId)
            // The group is read back only after all assignments, so cross-source additions are
            // computed over the final membership, including members of the merged groups.
            crossSourceAdditionOps.insertCrossSourceAdditions(linkedTags)

            // Track tag linking event
            val platformTypes = tags.map { it.source.source.type }.distinct()
            // tags_count is the size of the input list, duplicates included, and platforms_count
            // is the number of distinct source types among the input tags.
            analytics.track("tags.linked", mapOf(
                "tags_count" to tags.size,
                "platforms_count" to platformTypes.size
            ))

            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "linkTags failed: ${e.message}" }
            Either.Left(Marker)
        }
    }

    suspend fun unlinkTag(tag: Tag): Either<Marker, Unit> {
        return try {
            val key = tag.toDbKey()
            val entity = tagDao.getTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            // A stored entity decides the group; the passed tag is only used when none is stored.
            val groupId = if (entity != null) entity.linkGroupId else tag.linkGroupId
            // A tag with no group, neither stored nor on the passed object, is left alone: there
            // is no notification and no analytics event.
            if (groupId == null) return Unit.right()

            // Delete pending additions for this tag before clearing its group membership.
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            // This must run before membership is cleared, because the helper looks for the tag
            // among the group's members; once its group id is null it would find nothing and skip
            // the cleanup.
            cleanupContributionsToRemainingSiblings(key, groupId)

            // Clear the departing tag's group membership
            tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
            // This runs after the departing tag is unlinked, so the count excludes it. For
            // example, a group of two drops to one, and the remaining tag is then unlinked and the
            // group deleted.
            dissolveGroupIfCollapsed(groupId)
            // Only the departing tag's source is notified here; dissolveGroupIfCollapsed notifies
            // the source of each tag it unlinks.
            sourceChangeNotifier.notifyChange(key.sourceId)
            analytics.track("tag.unlinked", emptyMap())
            Unit.right()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "unlinkTag failed: ${e.message}" }
            Marker.instance.left()
        }
    }

    suspend fun createTag(tag: Tag): Either<Marker, Tag> {
        return try {
            // If the tag cannot be read back after the insert, creation is reported as a failure
            // even though the insert itself returned.
            val result = insertAndFetchTag(tag)
            if (result != null) result.right() else Marker.instance.left()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "createTag failed: ${e.message}" }
            Marker.instance.left()
        }
    }

    /**
     * Discards a tag with a [TagSource.PendingCreation] source: cleans up group references
     * (including cross-source additions and sibling contributions), deletes dangling tracks,
     * and removes the tag from the PendingCreation target source via [deleteTag].
     * Tags with any other source are left untouched.
     */
    suspend fun discardPendingCreation(
        tag: Tag,
        deleteTag: suspend (createdTagId: String, targetSource: Source) -> Either<Marker, Unit>,
    ): Either<Marker, Unit> {
        // Tags in any state other than PendingCreation are a no-op success; the try block below
        // never runs for them.
        if (tag.source !is TagSource.PendingCreation) return Unit.right()
        return try {
            // The group id comes from the passed tag object; unlike unlinkTag, the stored row is
            // not consulted.
            val linkGroupId = tag.linkGroupId
            val key = tag.toDbKey()
            // Group cleanup follows the same order as unlinkTag: pending additions, then
            // contributions to siblings while the tag is still a member, then clearing its group
            // id.
            if (linkGroupId != null) {
                crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
                cleanupContributionsToRemainingSiblings(key, linkGroupId)
                tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
            }
            // Dangling tracks are deleted before the caller's delete callback runs; if that step
            // fails, its Left is returned and the callback is never invoked.
            val deleteResult = when (val danglingResult = deleteDanglingTracksForTag(tag)) {
                is Either.Left -> return danglingResult
                is Either.Right -> {
                    // The check at the top of the method guarantees this cast succeeds.
                    val source = tag.source as TagSource.PendingCreation
                    deleteTag(source.id, source.source)
                }
            }
            // The group is dissolved and the event tracked only when the callback succeeds. Group
            // membership was already cleared above, so it stays cleared even when the callback
            // fails.
            deleteResult.also { result ->
                if (result is Either.Right) {
                    if (linkGroupId != null) dissolveGroupIfCollapsed(linkGroupId)
                    analytics.track("tag.deleted", "tag_type", tag.platformListKind)
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is caught first and rethrown, so the general handler below
            // never turns a cancellation into a Left.
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable("TagOperations", e) { "discardPendingCreation failed: ${e.message}" }
            Marker.instance.left()
        }
    }

  // ---- Mark tag as pending deletion ----

  suspend fun markTagAsPendingDeletion(
    tag: Tag,
    deleteTag: suspend (tagIdAtSource: String, source: Source) -> Either<DomainError, Unit>
  ): Either<DomainError, Unit> {
    // The capability check runs before any database work. A refusal is logged at debug level and
    // returns Failure without changing anything.
    if (!tag.capabilities.canDeleteAtSource) {
      logger.debug("TagOperations") {
        "Refusing unsupported list deletion: ${tag.platformListKind}:${tag.source.id}"
      }
      return Either.Left(DomainError.Failure)
    }
    return try {
      val originalSource = tag.source.source
      val originalLinkGroupId = tag.linkGroupId
      val key = tag.toDbKey()
      val result = when {
        // Delete directly at source, no soft-delete needed.
        tag.source is TagSource.PendingCreation || originalSource is Source.Tangle -> {
          // flatMap calls the delete callback only if dangling-track deletion returned Right;
          // otherwise that Left becomes the result.
          deleteDanglingTracksForTag(tag).flatMap {
            deleteTag(tag.source.id, originalSource)
          }
        }
        else -> {
          // Soft-delete path. Group cleanup follows the same order as unlinkTag, so the tag stops
          // contributing to its former siblings before it is marked for deletion.
          if (originalLinkGroupId != null) {
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            cleanupContributionsToRemainingSiblings(key, originalLinkGroupId)
            tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
          }
          // The copy records the original source and tag.id in PendingDeletion and sets
          // linkGroupId to null, so the row written by updateTag carries no group.
          val updatedTag = tag.copy(
            source = TagSource.PendingDeletion(originalSource, tag.id),
            linkGroupId = null,
          )
          updateTag(updatedTag)
        }
      }
      // onRight runs only on success, so a failed deletion leaves the former group as it is and
      // tracks no event.
      result.onRight {
        // Only after a successful deletion: dissolve the former group if it collapsed.
        if (originalLinkGroupId != null) {
          dissolveGroupIfCollapsed(originalLinkGroupId)
        }
        analytics.track("tag.deleted", "tag_type", tag.platformListKind)
      }
      result
    } catch (e: Exception) {
      if (e is CancellationException) throw e
      logger.errorWithThrowable("TagOperations", e) { "markTagAsPendingDeletion failed: ${e.message}" }
      Either.Left(DomainError.Failure)
    }
  }

  /**
   * Cleans up the pending additions contributed by the tag identified by [key] to the other
   * members of group [groupId]. Does nothing if that tag is not in the group.
   */
  private suspend fun cleanupContributionsToRemainingSiblings(
    key: TagDbKey,
    groupId: Long,
  ) {
    // The group is read once; the departing member and the remaining members are both taken from
    // that single snapshot. For example, for group [A, B, C] and key A, deletedSibling is A and
    // remaining is [B, C].
    val group = tagDao.getTagsInGroup(groupId)
    val deletedSibling = group.find { it.matches(key) } ?: return
    val remaining = group.filterNot { it.matches(key) }
    crossSourceAdditionOps.cleanupPendingAdditionsContributedBy(deletedSibling, remaining)
  }

  /** Matches a [TagEntity] row against a [TagDbKey] by composite PK. */
  private fun TagEntity.matches(key: TagDbKey) =
    tagSource == key.tagSource && sourceId == key.sourceId && tagIdAtSource == key.tagIdAtSource

    // Unlinks the remaining tags and deletes the group once it holds at most one tag.
    private suspend fun dissolveGroupIfCollapsed(groupId: Long) {
        // A group with two or more tags is kept. With one tag, that tag is unlinked and the group
        // deleted; with zero tags, only the group row is deleted.
        if (tagDao.countTagsInGroup(groupId) > 1) return
        val remainingTags = tagDao.getTagsInGroup(groupId)
        for (entity in remainingTags) {
            // If buildTag cannot turn an entity into a Tag, that entity gets no cleanup, no unlink
            // and no notification.
            val tag = buildTag(entity) ?: continue
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            tagDao.setLinkGroupId(
                entity.tagSource, entity.sourceId,
                entity.tagIdAtSource, null,
            )
            sourceChangeNotifier.notifyChange(entity.sourceId)
        }
        linkGroupDao.delete(groupId)
    }

    suspend fun restoreTag(tag: Tag): Either<Marker, Unit> {
        try {
            val pending = tag.source
            // Only tags in PendingDeletion are restored; any other state returns success without
            // changes.
            if (pending !is TagSource.PendingDeletion) return Either.Right(Unit)
            // The Active state is rebuilt from the pending state's source, id and metadata, so the
            // restored tag keeps the key it had before deletion.
            val restored = tag.copy(
                source = TagSource.Active(
                    source = pending.source,
                    id = pending.id,
                    metadata = pending.metadata,
                ),
            )
            // The tag row is updated first; if the update fails, its Left is returned and the
            // track relations are not restored.
            when (val result = updateTag(restored)) {
                is Either.Left -> return result
                is Either.Right -> {}
            }
            val parentType = pending.source.type.toEntity()
            val parentId = pending.source.id
            val tagIdAtSource = pending.id
            // Parent tracks are looked up by the pending state's key. For each one, both the tag
            // relation rows and the playlist position rows are restored.
            val parentTrackIds = sourceTrackTagDao.getParentTrackIdsForTag(
                tagIdAtSource, parentType, parentId,
            )
            for (parentTrackId in parentTrackIds) {
                sourceTrackTagDao.restoreAllForParentTrack(
                    parentTrackId, parentType, parentId, tagIdAtSource,
                )
                sourceTrackPlaylistPositionDao.restoreAllForParentTrack(
                    parentTrackId, parentType, parentId, tagIdAtSource,
                )
            }
            analytics.track("tag.restored", emptyMap())
            return Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "restoreTag failed: ${e.message}" }
            // A restore failure is reported as Marker.FAILED.
            return Either.Left(Marker.FAILED)
        }
    }


    // ============ SAVE OPERATIONS ============

    suspend fun saveTag(tag: Tag): Either<DomainFailure, Unit> = try {
        // Unlike createTag, the tag is not read back. The list notification uses the source id and
        // the tag's id at source.
        insertTag(tag)
        sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
        Either.Right(Unit)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logger.errorWithThrowable("TagOperations", e) { "saveTag failed: ${e.message}" }
        Either.Left(DomainFailure.OperationFailed)
    }

    suspend fun updateTag(tag: Tag): Either<DomainFailure, Unit> {
        // A pending rename is only allowed when the source supports renaming lists
        if (tag.source is TagSource.PendingRename && !tag.capabilities.canRenameAtSource) {
            logger.warn("TagOperations") { "Refusing unsupported list rename: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(DomainFailure.OperationFailed)
        }
        return try {
            // The update writes the whole entity built from the tag, so the stored row takes every
            // field of the passed object.
            tagDao.updateTag(tag.toEntity())
            sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "updateTag failed: ${e.message}" }
            Either.Left(DomainFailure.OperationFailed)
        }
    }

    suspend fun replaceTag(
        old: Tag,
        tag: Tag
    ): Either<Marker, Unit> {
        return try {
            // The old key is taken from the old tag's source; the new key comes from the entity
            // built from the replacement tag.
            val oldSource = old.source.source.type.toEntity()
            val oldSourceId = old.source.source.id
            val oldTagId = old.source.id
            val newTag = tag.toEntity()

            // Capture affected rows before database mutations
            val trackRelations = sourceTrackTagDao.getByTag(oldSource, oldSourceId, oldTagId)
            val playlistRelations = sourceTrackPlaylistPositionDao.getByPlaylist(oldSource, oldSourceId, oldTagId)

            // Relations are re-inserted only when a row was actually deleted. If the old tag did
            // not exist, nothing is inserted, but the source is still notified below.
            val deletedCount = tagDao.deleteTag(oldSource, oldSourceId, oldTagId)
            
            if (deletedCount > 0) {
                // The new tag row is inserted before the relation rows, so the re-inserted rows
                // reference a tag that already exists.
                tagDao.insertTag(newTag)
                
                // Update foreign keys in related tables
                trackRelations.forEach { rel ->
                    sourceTrackTagDao.insert(rel.copy(tagSource = newTag.tagSource, sourceId = newTag.sourceId, tagIdAtSource = newTag.tagIdAtSource))
                }
                
                // Each captured playlist position row is inserted again, pointing to the new key;
                // all of its other fields are copied unchanged.
                playlistRelations.forEach { rel ->
                    sourceTrackPlaylistPositionDao.insert(rel.copy(tagSource = newTag.tagSource, sourceId = newTag.sourceId, tagIdAtSource = newTag.tagIdAtSource))
                }
                
                // A key change is sent only when the tag stays in the same source and its id at
                // source changes. For example, source s1 with a renamed to b gives
                // ListKeyChange(s1, a, b); moving to another source sends none.
                if (newTag.sourceId == oldSourceId && newTag.tagIdAtSource != oldTagId) {
                    sourceChangeNotifier.notifyListKeyChange(ListKeyChange(oldSourceId, oldTagId, newTag.tagIdAtSource))
                }
            }
            // The old source is notified whether or not a row was replaced.
            sourceChangeNotifier.notifyChange(oldSourceId)
            Unit.right()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "replaceTag failed: ${e.message}" }
            Marker.instance.left()
        }
    }

/**
 * Tag lifecycle operations.
 */

    suspend fun createNewTag(
        name: String,
        sources: List<Source>,
        type: TagType,
        creationTargets: List<ListCreationTarget> = emptyList(),
    ): Either<Marker, List<Tag>> {
        return try {
            // One tag is built for each source, each with its own fresh id from
            // AuthApiUtils.newUuid().
            val tags = sources.map { source ->
                val tagId = AuthApiUtils.newUuid()
                // Tangle tags start out Active; tags for every other source type start as
                // PendingCreation.
                val initialState = when {
                    source.type == SourceType.Tangle -> TagSource.Active(source, tagId)
                    else -> TagSource.PendingCreation(source, tagId)
                }
                // The first creation target whose source matches decides the list kind. Without
                // one, platformKindForNewTag picks a kind from the source and tag type.
                val kindOverride = creationTargets.firstOrNull { it.source == source }?.platformKind
                Tag(
                    source = initialState,
                    name = name,
                    type = type,
                    comments = null,
                    platformListKind = kindOverride ?: platformKindForNewTag(source, type),
                )
            }

            // Tags that cannot be read back are dropped, so the returned list can be shorter than
            // sources.
            val newTags = tags.mapNotNull { tag -> insertAndFetchTag(tag) }

            // The tracked kind comes from the first stored tag, otherwise from the first built
            // tag, otherwise internalUnclassified. For example, an empty sources list tracks
            // internalUnclassified and returns Right with an empty list.
            val resultKind = newTags.firstOrNull()?.platformListKind
                ?: tags.firstOrNull()?.platformListKind
                ?: PlatformListKinds.internalUnclassified
            analytics.track("tag.created", "tag_type", resultKind)

            Either.Right(newTags)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "createNewTag failed: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }

    suspend fun getAllTagsForSource(source: Source): Either<String, List<Tag>> {
        return try {
            // Failures are returned as a Left holding the exception message, or a fixed text when
            // the message is null.
            val tags = tagDao.getAllTagsForSourceAndInstance(source.type.toEntity(), source.id)
            Either.Right(entityBuilders.buildTags(tags))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getAllTagsForSource failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching tags for source")
        }
    }

    suspend fun getTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> {
        return try {
            // An empty id list returns immediately without querying.
            if (trackIds.isEmpty()) return Either.Right(emptyList())
            val tags = trackDao.getTagsForTracks(trackIds)
            // Tags are filtered by their visibility in the current read mode, which is read once
            // for this call.
            Either.Right(entityBuilders.buildTags(tags).filter { it.isUserVisibleIn(readMode.value) })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTagsForTracks failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching tags for tracks")
        }
    }

    suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> {
        return try {
            if (trackIds.isEmpty()) return Either.Right(emptyList())
            // The number of ids is passed along with the ids themselves, and the results go
            // through the same visibility filter as getTagsForTracks.
            val tagEntities = trackDao.getCommonTagsForTracks(trackIds, trackIds.size)
            Either.Right(entityBuilders.buildTags(tagEntities).filter { it.isUserVisibleIn(readMode.value) })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getCommonTagsForTracks failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching common tags for tracks")
        }
    }

/**
 * Handles tag and list membership operations.
 */

    /**
     * Get all Tags in a linked group.
     */
    suspend fun getTagsInGroup(linkGroupId: Long): List<Tag> =
        entityBuilders.buildTags(tagDao.getTagsInGroup(linkGroupId))

    /**
     * Resolve default tags: look up each DefaultTagId by (sourceId, tagIdAtSource).
     * Return the found Tag objects; ids whose source or tag is missing are skipped.
     */
    suspend fun resolveDefaultTags(tagIds: List<DefaultTagId>): Either<TagLookupError, List<Tag>> {
        // An empty input returns an empty list without resolving any source.
        if (tagIds.isEmpty()) return Either.Right(emptyList())
        return try {
            // Each id is resolved to a source and then to a tag; ids whose source or tag is
            // missing are skipped, and the rest keep their input order.
            val tags = tagIds.mapNotNull { id ->
                sourceResolver.getSourceOrNull(id.sourceId)?.let { source ->
                    getTag(id.tagIdAtSource, source)
                }
            }
            Either.Right(tags)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "resolveDefaultTags failed: ${e.message}" }
            Either.Left(TagLookupError)
        }
    }

    /**
     * Map Source + TagType to the correct native list_kind string.
     */
    private fun platformKindForNewTag(source: Source, type: TagType): PlatformListKind {
        // Tangle and Rekordbox map playlists and tags to their own kinds, and any other TagType
        // for them to internalUnclassified. SoundCloud, Spotify, Tidal and YouTube always get
        // their playlist kind whatever the type, and any other source type gets
        // internalUnclassified. For example, Rekordbox with TagType.Tag gives rekordboxMyTag.
        return when (source.type) {
            SourceType.Tangle -> when (type) {
                TagType.Playlist -> PlatformListKinds.tanglePlaylist
                TagType.Tag -> PlatformListKinds.tangleTag
                else -> PlatformListKinds.internalUnclassified
            }
            SourceType.Rekordbox -> when (type) {
                TagType.Playlist -> PlatformListKinds.rekordboxPlaylist
                TagType.Tag -> PlatformListKinds.rekordboxMyTag
                else -> PlatformListKinds.internalUnclassified
            }
            SourceType.Soundcloud -> PlatformListKinds.soundcloudPlaylist
            SourceType.Spotify -> PlatformListKinds.spotifyPlaylist
            SourceType.Tidal -> PlatformListKinds.tidalPlaylist
            SourceType.YouTube -> PlatformListKinds.youtubePlaylist
            else -> PlatformListKinds.internalUnclassified
        }
    }
}
