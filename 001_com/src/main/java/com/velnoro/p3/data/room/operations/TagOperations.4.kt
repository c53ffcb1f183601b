package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import java.util.concurrent.CancellationException

class TagOperations(
    internal val tagDao: TagDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val analytics: AnalyticsTracker,
) {

    /**
     * Returns Right without changes when the tag belongs to no group; any other exception becomes
     * Marker.instance.
     */
    suspend fun unlinkTag(tag: Tag): Either<Marker, Unit> {
        return try {
            val key = tag.toDbKey()
            val entity = tagDao.getTag(key.tagSource, key.sourceId, key.tagIdAtSource)
            // A stored entity decides the group; the passed tag is only used when none is stored.
            val groupId = if (entity != null) entity.linkGroupId else tag.linkGroupId
            if (groupId == null) return Unit.right()

            // Delete pending additions for this tag before clearing its group membership.
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            // Runs while the departing tag still carries groupId, before its membership is cleared
            // below.
            cleanupContributionsToRemainingSiblings(key, groupId)

            // Clear the departing tag's group membership
            tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
            // Checked only after the departing tag's membership is cleared, so it is no longer
            // counted in the group.
            dissolveGroupIfCollapsed(groupId)
            sourceChangeNotifier.notifyChange(key.sourceId)
            analytics.track("tag.unlinked", emptyMap())
            Unit.right()
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops instead of being reported as a
            // Marker failure.
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "unlinkTag failed: ${e.message}" }
            Marker.instance.left()
        }
    }

    suspend fun createTag(tag: Tag): Either<Marker, Tag> {
        return try {
            val result = insertAndFetchTag(tag)
            // A null from insertAndFetchTag is reported as Marker.instance, the same as an
            // exception.
            if (result != null) result.right() else Marker.instance.left()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "createTag failed: ${e.message}" }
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
        // Any other source is a no-op that still reports success.
        if (tag.source !is TagSource.PendingCreation) return Unit.right()
        return try {
            val linkGroupId = tag.linkGroupId
            val key = tag.toDbKey()
            if (linkGroupId != null) {
                crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
                cleanupContributionsToRemainingSiblings(key, linkGroupId)
                tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
            }
            // A Left from the dangling-track cleanup is returned unchanged and deleteTag is never
            // called.
            val deleteResult = when (val danglingResult = deleteDanglingTracksForTag(tag)) {
                is Either.Left -> return danglingResult
                is Either.Right -> {
                    // The early return above guarantees this cast holds.
                    val source = tag.source as TagSource.PendingCreation
                    deleteTag(source.id, source.source)
                }
            }
            deleteResult.also { result ->
                if (result is Either.Right) {
                    // Dissolving and analytics happen only when deleteTag succeeds.
                    if (linkGroupId != null) dissolveGroupIfCollapsed(linkGroupId)
                    analytics.trackWithProperty("tag.deleted", "tag_type", tag.platformListKind)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("TagOperations", e) { "discardPendingCreation failed: ${e.message}" }
            Marker.instance.left()
        }
    }

}
