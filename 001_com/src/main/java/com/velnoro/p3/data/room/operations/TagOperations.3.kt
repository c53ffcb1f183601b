package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class TagOperations(
    private val tagDao: TagDao,
    private val linkGroupDao: LinkGroupDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val analytics: AnalyticsTracker
) {
    companion object {
        private val logger get() = Logger2.instance()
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
            // Fewer than two tags leave nothing to link, so this succeeds without touching the
            // database or sending analytics.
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
                linkGroupDao.insert(
                    LinkGroupEntity(
                        uuidString = Uuid.random().toString(),
                        name = tags.first().name
                    )
                )
            } else {
                // When tags already sit in several groups, the lowest id survives and the rest are
                // merged into it, so the same inputs always pick the same group.
                existingGroupIds.min()
            }

            // Collect all tag triples including existing group members
            val existingMemberTriples = existingGroupIds.distinct()
                .flatMap { groupId -> tagDao.getTagsInGroup(groupId) }
                .map { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }
                .toSet()
            // The set union drops tags that are both passed in and already members, so each tag is
            // assigned once below.
            val allTagTriples = (existingMemberTriples + tagTriples).toList()

            // Merge other existing groups into target
            existingGroupIds
                .distinct()
                .filter { it != targetGroupId }
                .forEach { otherGroupId ->
                    val groupTags = tagDao.getTagsInGroup(otherGroupId)
                    // Members are moved before their group is deleted so that no tag is left
                    // pointing at a removed group.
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
            // This is read back after reassignment, so it includes members brought in from merged
            // groups, not just the passed tags.
            crossSourceAdditionOps.insertCrossSourceAdditions(linkedTags)

            // Track tag linking event
            val platformTypes = tags.map { it.source.source.type }.distinct()
            // tags_count is the size of the input list, duplicates included, not the final group
            // size.
            analytics.track("tags.linked", mapOf(
                "tags_count" to tags.size,
                "platforms_count" to platformTypes.size
            ))

            Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually stops instead of reporting an
            // ordinary failure.
            if (e is CancellationException) throw e
            logger.errorWithThrowable("TagOperations", e) { "linkTags failed: ${e.message}" }
            Either.Left(Marker)
        }
    }

}
