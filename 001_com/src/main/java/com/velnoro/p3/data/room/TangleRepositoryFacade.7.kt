package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.TagOperations
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

// This excerpt is one part of the class TangleRepositoryFacade. It holds the tag restore,
// link and unlink operations, which record the affected tags and link groups for collection
// sync; link and unlink run their writes inside a write transaction. The members it relies on,
// declared elsewhere:
//   private fun getCollectionSyncCaptureOps(): CollectionSyncCaptureOperations
//   private fun getTagOps(): TagOperations
//   suspend fun <T> inWriteTransaction(block: suspend () -> T): T
//   private suspend fun normalizeLinkedPlaylistOrderForPossiblyStale(tag: Tag, includeMissingItems: Boolean, preferSelectedPlaylistAsAnchor: Boolean)
//   private suspend fun linkGroupsBeforeChange(tags: List<Tag>): List<Pair<LinkGroupEntity, List<TagEntity>>>
//   private suspend fun recordLinkGroupsAfterChange(groupsBefore: List<Pair<LinkGroupEntity, List<TagEntity>>>)
class TangleRepositoryFacade : TrackRepository, DuplicateMerger {
    override suspend fun restoreTag(tag: Tag): Either<Marker, Unit> {
        // Sync capture happens only after a successful restore.
        return getTagOps().restoreTag(tag).onRight {
            getCollectionSyncCaptureOps().recordTag(tag)
        }
    }

    override suspend fun linkTags(tags: List<Tag>): Either<Marker, Unit> {
        return inWriteTransaction {
            // Groups are read before linking, since linking may change them and the earlier
            // membership is needed to record what changed.
            val affectedGroupsBefore = linkGroupsBeforeChange(tags)
            val result = getTagOps().linkTags(tags)
            // On failure nothing is recorded for sync and the Left is returned unchanged.
            if (result.isLeft()) return@inWriteTransaction result
            recordLinkGroupsAfterChange(affectedGroupsBefore)
            // Each tag is re-read so the recorded copy has the link group id set by linking; a tag
            // that does not read back is skipped.
            tags.forEach { tag ->
                getTagOps().getTag(tag.id, tag.source.source)?.let { updated ->
                    getCollectionSyncCaptureOps().recordTag(updated)
                    updated.linkGroupId?.let { id ->
                        getCollectionSyncCaptureOps().recordLinkGroup(id)
                    }
                }
            }
            result
        }.onRight {
            // Runs after the transaction, only on success; the first tag stands for the group, and
            // an empty list skips this.
            tags.firstOrNull()?.let {
                normalizeLinkedPlaylistOrderForPossiblyStale(
                    it,
                    includeMissingItems = true,
                    preferSelectedPlaylistAsAnchor = false,
                )
            }
        }
    }

    override suspend fun unlinkTag(tag: Tag): Either<Marker, Unit> {
        return inWriteTransaction {
            // The snapshot is taken first so the group the tag leaves is still known.
            val affectedGroupsBefore = linkGroupsBeforeChange(listOf(tag))
            val result = getTagOps().unlinkTag(tag)
            if (result.isLeft()) return@inWriteTransaction result
            recordLinkGroupsAfterChange(affectedGroupsBefore)
            getTagOps().getTag(tag.id, tag.source.source)?.let { updated ->
                getCollectionSyncCaptureOps().recordTag(updated)
            }
            result
        }
    }
}
