package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import java.util.concurrent.CancellationException

internal class TagOperations(
    @PublishedApi internal val tagDao: TagDao,
    private val linkGroupDao: LinkGroupDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val analytics: AnalyticsTracker,
) {
    // Unlinks the remaining tags and deletes the group once it holds at most one tag.
    private suspend fun dissolveGroupIfCollapsed(groupId: Long) {
        // Two or more tags still form a link, so the group stays; an empty group is deleted as
        // well.
        if (tagDao.countTagsInGroup(groupId) > 1) return
        val remainingTags = tagDao.getTagsInGroup(groupId)
        for (entity in remainingTags) {
            val tag = buildTag(entity) ?: continue
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            tagDao.setLinkGroupId(
                entity.tagSource, entity.sourceId,
                entity.tagIdAtSource, null,
            )
            sourceChangeNotifier.notifyChange(entity.sourceId)
        }
        // The group is deleted only after every remaining tag has been unlinked from it.
        linkGroupDao.delete(groupId)
    }

    suspend fun restoreTag(tag: Tag): Either<Marker, Unit> {
        try {
            val pending = tag.source
            // A tag that is not pending deletion has nothing to restore, so this counts as
            // success.
            if (pending !is TagSource.PendingDeletion) return Either.Right(Unit)
            val restored = tag.copy(
                source = TagSource.Active(
                    source = pending.source,
                    id = pending.id,
                    metadata = pending.metadata,
                ),
            )
            // If the tag update fails, the track tag and playlist position rows are left
            // untouched.
            when (val result = updateTag(restored)) {
                is Either.Left -> return result
                is Either.Right -> {}
            }
            val parentType = pending.source.type.toEntity()
            val parentId = pending.source.id
            val tagIdAtSource = pending.id
            val parentTrackIds = sourceTrackTagDao.getParentTrackIdsForTag(
                tagIdAtSource, parentType, parentId,
            )
            // Each parent track gets both its tag rows and its playlist positions restored for
            // this tag.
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
            // Cancellation must propagate so the coroutine stops; catching it here would turn a
            // cancel into Marker.FAILED.
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "restoreTag failed: ${e.message}" }
            return Either.Left(Marker.FAILED)
        }
    }
}
